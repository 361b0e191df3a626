/*
 * Declares a keyboard-style service with seven characteristics, each with its own property mask
 * and size. It keeps no field per characteristic, so callers fetch them with getCharacteristic.
 */
package ble.gatt;

import java.util.Hashtable;

public class HidKeyboardService extends GattService
{
    public HidKeyboardService()
    {
        super("humanInterfaceDeviceKeyboardService", "1812", new Hashtable()
                {{
                    put("2A4E", new Characteristic("protocolMode", "2A4E", 6, 3));
                    put("2A4D", new Characteristic("report", "2A4D", 30, 3));
                    put("2A4B", new Characteristic("reportMap", "2A4B", 2, 1));
                    put("2A22", new Characteristic("bootKeyboardInputReport", "2A22", 26, 1));
                    put("2A32", new Characteristic("bootKeyboardOutputReport", "2A32", 14, 3));
                    put("2A4A", new Characteristic("hidInformation", "2A4A", 2, 1));
                    put("2A4C", new Characteristic("hidControlPoint", "2A4C", 4, 2));
                    }}
        );
    }
}
