/*
 * Declares a service with one characteristic stored under key "2A19" and keeps a direct field for
 * it, read back from the base class table.
 */
package ble.gatt;

import java.util.Hashtable;

public class BatteryService extends GattService
{
    public final Characteristic batteryLevel;

    public BatteryService()
    {
        super("batteryService", "180F", new Hashtable()
                {{
                    put("2A19", new Characteristic("batteryLevel", "2A19", 18, 1));
                }});

        batteryLevel = getCharacteristic("2A19");
    }
}
