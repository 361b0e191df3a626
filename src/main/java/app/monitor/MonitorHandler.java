/*
 * Callbacks a codec invokes with decoded monitor data; each carries the message's request id,
 * which sendAck takes back when acknowledging.
 */
package app.monitor;

import java.util.HashMap;

public interface MonitorHandler {

    public void onKeys(String requestId, String[] keys);

    public void onDeviceAdminStatus(String requestId, boolean enabled);

    public void onIncomingText(String requestId, String originatingAddress);

    /**
     * RegistryCodec fills this raw map with String keys and ConfigValue values.
     */
    public void onRegistryValues(String requestId, HashMap registryValues);

    public void onNotificationStatus(String requestId, String status, boolean flagWasSet);

    public void onIncomingCall(String requestId, String callingAddress);
}
