package messages;

import app.task.Message2;

/**
 * Asks the Sonim policy task to lock the location switch in the device settings.
 */
public class SonimPolicyMessage extends Message2 {
    public boolean disableLocationSwitch;
}
