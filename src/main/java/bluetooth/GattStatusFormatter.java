/*
 * Turns a GATT status code from BluetoothGattCallback into a log label that pairs the constant's
 * name with the raw number.
 */
package bluetooth;

/**
 * Names the status codes that BluetoothGattCallback reports, for log messages.
 */
public abstract class GattStatusFormatter {

    public static String describe(int status) {
        String name;
        switch (status) {
            case 0: name = "GATT_SUCCESS"; break;
            case 2: name = "GATT_READ_NOT_PERMITTED"; break;
            case 3: name = "GATT_WRITE_NOT_PERMITTED"; break;
            case 5: name = "GATT_INSUFFICIENT_AUTHENTICATION"; break;
            case 6: name = "GATT_REQUEST_NOT_SUPPORTED"; break;
            case 7: name = "GATT_INVALID_OFFSET"; break;
            case 8: name = "GATT_CONN_TIMEOUT"; break;
            case 13: name = "GATT_INVALID_ATTRIBUTE_LENGTH"; break;
            case 15: name = "GATT_INSUFFICIENT_ENCRYPTION"; break;
            case 19: name = "GATT_CONN_TERMINATE_PEER_USER"; break;
            case 22: name = "GATT_CONN_TERMINATE_LOCAL_HOST"; break;
            case 62: name = "GATT_CONN_FAIL_ESTABLISH"; break;
            case 133: name = "GATT_ERROR"; break;
            case 143: name = "GATT_CONNECTION_CONGESTED"; break;
            case 257: name = "GATT_FAILURE"; break;
            // Any code not listed here, negative values included, falls back to GATT_UNKNOWN, so
            // the number in parentheses is then the only clue to the original status.
            default: name = "GATT_UNKNOWN"; break;
        }
        // For example, describe(133) gives "GATT_ERROR (133)" and describe(4) gives "GATT_UNKNOWN
        // (4)".
        return name + " (" + status + ")";
    }
}
