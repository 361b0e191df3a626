/*
 * Carries one Bluetooth outcome as a schedulable task. The constructor chosen fixes the event
 * type, the address and characteristic identifier, the error result and any payload bytes. When
 * the task runs, execute hands the event to its listener under the name it was built with, then
 * releases the optional wake lock. Constructors that take no error store a BleError with
 * BleErrorNone, and those without a payload store an empty array, so getResult and getData do not
 * return null for any object built here.
 */
package ble.gatt;

import store.WakeLock;

import app.task.Task;

import java.util.Arrays;

public class BleEvent extends Task
{
    public enum BleEventType
    {
        BLE_NULL_EVENT,
        BLE_BLUETOOTH_UNAVAILABLE,
        BLE_BLUETOOTH_ON,
        BLE_BLUETOOTH_OFF,
        BLE_BLUETOOTH_RESTRICTED,
        BLE_BLUETOOTH_RESET,

        BLE_DEVICE_DISCOVERED,
        BLE_DEVICE_DISCOVERY_CANCELLED,
        BLE_DEVICE_DISCOVERY_STOPPED,
        BLE_DEVICE_NOT_FOUND,

        BLE_DEVICE_CONNECTED,
        BLE_DEVICE_RSSI,
        BLE_DEVICE_DISCONNECTED,

        BLE_DEVICE_BOND_REMOVED,
        BLE_DEVICE_BOND_REMOVAL_ERROR,
        BLE_DEVICE_CONNECTION_ERROR,

        BLE_DEVICE_UPGRADE_COMPLETE,
        BLE_DEVICE_UPGRADE_ABORTED,
        BLE_DEVICE_UPGRADE_ERROR,

        BLE_SERVICE_NOT_FOUND,
        BLE_SERVICE_DISCOVERY_COMPLETE,
        BLE_SERVICE_DISCOVERY_ERROR,

        BLE_CHAR_NOTIFY_ENABLED,
        BLE_CHAR_NOTIFY_DISABLED,
        BLE_CHAR_NOTIFY_ERROR,

        BLE_CHAR_WRITE_OK,
        BLE_CHAR_WRITE_ERROR,
        BLE_CHAR_READ_OK,
        BLE_CHAR_READ_ERROR,

        BLE_NOTIFICATION_SERVICE_ENABLED,
        BLE_NOTIFICATION_SERVICE_DISABLED
    }

    public String getAddress()
    {
        return address;
    }

    public BleError getResult()
    {
        return result;
    }

    public String getTypeName()
    {
        return type.toString();
    }

    public BleEventType getType()
    {
        return type;
    }

    public String getExtra()
    {
        return extra;
    }

    public String getUuid()
    {
        return uuid;
    }

    public byte[] getData() { return data; };

    private final String name;
    private final String address, uuid;
    private final String extra;
    private final BleError result;
    private final BleEventType type;
    private final byte[] data;
    /**
     * Not final because execute clears it after releasing it, so a repeated execute cannot release
     * the same lock twice.
     */
    private WakeLock completion;
    private final BleEventListener callback;
    private final int rssi;

    /**
     * For events with no device or characteristic: address and uuid stay null.
     */
    public BleEvent(String taskName, BleEventListener callback, BleEventType type, WakeLock completion)
    {
        // The task name gets a "ble_" prefix while the name field keeps the bare value for the
        // listener; e.g. taskName "scan" gives task "ble_scan" and onEvent("scan", this).
        super("ble_" + taskName);

        name = taskName;
        this.callback = callback;
        address = null;
        uuid = null;
        extra = null;
        result = new BleError();
        this.type = type;
        this.completion = completion;
        rssi = 0;
        data = new byte[0];
    }

    public BleEvent(String name, BleEventListener callback, String address, String uuid, BleEventType type, WakeLock completion)
    {
        super("ble_" + name);

        this.name = name;
        this.callback = callback;
        this.address = address;
        this.uuid = uuid;
        extra = null;
        result = new BleError();
        this.type = type;
        this.completion = completion;
        rssi = 0;
        data = new byte[0];
    }

    /**
     * Same as the address constructor, but the result holds the given code and message instead of
     * the success value.
     */
    public BleEvent(String name, BleEventListener callback, String address, String uuid, BleEventType type, BleError.ErrorCode errorType, String errorMessage, WakeLock completion)
    {
        super("ble_" + name);

        this.name = name;
        this.callback = callback;
        this.address = address;
        this.uuid = uuid;
        extra = null;
        result = new BleError(errorType, errorMessage);
        this.type = type;
        this.completion = completion;
        rssi = 0;
        data = new byte[0];
    }

    /**
     * The type is fixed to BLE_CHAR_READ_OK. The payload is copied, so later changes to the
     * caller's array do not reach the event. A null array throws NullPointerException at
     * data.length.
     */
    public BleEvent(String name, BleEventListener callback, String address, String uuid, byte[] data, WakeLock completion)
    {
        super("ble_" + name);

        this.name = name;
        this.callback = callback;
        this.address = address;
        this.uuid = uuid;
        extra = null;
        result = new BleError();
        this.type = BleEventType.BLE_CHAR_READ_OK;
        this.completion = completion;
        rssi = 0;
        this.data = Arrays.copyOf(data, data.length);
    }

    /**
     * Discovery event: uuid is set to the address, extra holds the caller's string, and the
     * payload bytes are copied.
     */
    public BleEvent(String name, BleEventListener callback, String address, String extra, byte[] data, int rssi, WakeLock completion)
    {
        super("ble_" + name);

        this.name = name;
        this.callback = callback;
        this.address = address;
        this.uuid = address;
        this.extra = extra;
        result = new BleError();
        this.type = BleEventType.BLE_DEVICE_DISCOVERED;
        this.completion = completion;
        this.rssi = rssi;
        this.data = Arrays.copyOf(data, data.length);
    }

    /**
     * RSSI event that can also carry an error result. As in the discovery constructor, uuid
     * mirrors the address.
     */
    public BleEvent(String name, BleEventListener callback, String address, int rssi, BleError.ErrorCode errorType, String errorMessage, WakeLock completion)
    {
        super("ble_" + name);

        this.name = name;
        this.callback = callback;
        this.address = address;
        this.uuid = address;
        extra = null;
        result = new BleError(errorType, errorMessage);
        this.type = BleEventType.BLE_DEVICE_RSSI;
        this.completion = completion;
        this.rssi = rssi;
        data = new byte[0];
    }

    @Override
    public void execute(Object core)
    {
        // The finally block releases the wake lock even when the listener throws, and the
        // exception still propagates to whoever called execute.
        try
        {
            callback.onEvent(name, this);
        }
        finally
        {
            if (completion != null)
            {
                completion.release();
                completion = null;
            }
        }
    }
}
