/*
 * Exception that carries a device UUID and appends it in brackets to the standard toString text.
 */
package ble.beacon;

public class DeviceUuidException extends Exception {
    final private String deviceUuid;

    DeviceUuidException(String uuid) {
        deviceUuid = uuid;
    }

    public String toString() {
        return super.toString() + " device UUID [" + deviceUuid + "]";
    }
}
