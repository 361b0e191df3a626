/*
 * A handler variant that makes onKeys a no-op for implementers that ignore key requests.
 */
package app.monitor;

public interface RegistryKeysListener extends MonitorHandler {
    @Override
    default public void onKeys(String requestId, String[] keys) {

    }
}
