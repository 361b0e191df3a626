package app.pairing;

import app.common.TaskSettings;
import app.sensors.SensorHub;
import app.task.ManagedTask;

/**
 * Runs while the sensor hub has pairing enabled (MMDME).
 */
public class PairingTask extends ManagedTask {
    public PairingTask(SensorHub hub) {
        super(TaskSettings.PAIRING);
    }
}
