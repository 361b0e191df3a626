/*
 * Gives empty defaults for every callback except onKeys, so implementers override only the events
 * they need but must still supply onKeys themselves.
 */
package app.monitor;

import java.util.HashMap;

public interface MonitorHandlerAdapter extends MonitorHandler {
    @Override
    default public void onDeviceAdminStatus(String requestId, boolean enabled) {

    }

    @Override
    default public void onIncomingText(String requestId, String originatingAddress) {

    }
    @Override
    default public void onRegistryValues(String requestId, HashMap registryValues) {

    }

    @Override
    default public void onNotificationStatus(String requestId, String status, boolean flagWasSet) {

    }
    @Override
    default public void onIncomingCall(String requestId, String callingAddress) {

    }
}
