/*
 * Builds a GATT service with a receive and a transmit characteristic. Both go into a UUID-keyed
 * table for the GattService constructor and are then looked up again into fields for direct use.
 */
package ble.beacon;

import ble.gatt.Characteristic;
import ble.gatt.GattService;
import java.util.Hashtable;

public class BeaconLoggerService extends GattService {

    final Characteristic txCharacteristic;
    final Characteristic rxCharacteristic;

    BeaconLoggerService() {
        super("cogoBeaconLoggerService",
                "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                new Hashtable<String, Characteristic> () {
                    {
                        put("6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
                                new Characteristic("rx", "6E400002-B5A3-F393-E0A9-E50E24DCCA9E", 0x0c, 2));
                        put("6E400003-B5A3-F393-E0A9-E50E24DCCA9E",
                                new Characteristic("tx", "6E400003-B5A3-F393-E0A9-E50E24DCCA9E", 0x12, 1));
                    }
                }
        );

        // Lookups use the same UUID strings as the table keys, so rxCharacteristic holds the entry
        // created under the name "rx".
        rxCharacteristic = this.getCharacteristic("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
        txCharacteristic = this.getCharacteristic("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    }
}
