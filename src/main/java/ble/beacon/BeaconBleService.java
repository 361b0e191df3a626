/*
 * Builds a GATT service with three characteristics. Each one is registered by UUID in a table that
 * is passed to the GattService constructor. Each is then fetched back from that table into a
 * field, so callers reach it without a lookup.
 */
package ble.beacon;

import ble.gatt.Characteristic;
import ble.gatt.GattService;
import java.util.Hashtable;

public class BeaconBleService extends GattService {

    final Characteristic controlPointCharacteristic;
    final Characteristic eventSourceCharacteristic;
    final Characteristic osTypeCharacteristic;

    BeaconBleService() {
        super("bSafeBleService",
                "AEE6B5B5-902C-41DD-AE6E-9C4ACF90332E",
                new Hashtable<String, Characteristic>() {
                    {
                        put("AEE60001-902C-41DD-AE6E-9C4ACF90332E",
                                new Characteristic("controlPoint", "AEE60001-902C-41DD-AE6E-9C4ACF90332E", 0x08, 2));
                        put("AEE60002-902C-41DD-AE6E-9C4ACF90332E",
                                new Characteristic("eventSource", "AEE60002-902C-41DD-AE6E-9C4ACF90332E", 0x12, 1));
                        put("AEE60003-902C-41DD-AE6E-9C4ACF90332E",
                                new Characteristic("osType", "AEE60003-902C-41DD-AE6E-9C4ACF90332E", (byte)0x02, 0x08, 2));
                    }
                }
        );

        // These UUID strings must match the table keys above character for character, since the
        // lookup is by that exact string.
        controlPointCharacteristic = this.getCharacteristic("AEE60001-902C-41DD-AE6E-9C4ACF90332E");
        eventSourceCharacteristic = this.getCharacteristic("AEE60002-902C-41DD-AE6E-9C4ACF90332E");
        osTypeCharacteristic = this.getCharacteristic("AEE60003-902C-41DD-AE6E-9C4ACF90332E");
    }
}
