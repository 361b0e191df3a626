/*
 * Declares a firmware-update service with a control point and a packet characteristic under long
 * identifiers, and exposes both as fields read back from the base table.
 */
package ble.gatt;

import java.util.Hashtable;

public class DfuService extends GattService
{
    public final Characteristic controlPoint;
    public final Characteristic packet;

    public DfuService()
    {
        super("deviceFirmwareUpdate", "00001530-1212-EFDE-1523-785FEABCD123", new Hashtable()
                {
                    {
                        put("00001531-1212-EFDE-1523-785FEABCD123", new Characteristic("dfuControlPoint", "00001531-1212-EFDE-1523-785FEABCD123", 24, 2));
                        put("00001532-1212-EFDE-1523-785FEABCD123", new Characteristic("dfuPacket", "00001532-1212-EFDE-1523-785FEABCD123", 4, 2));
                    }
                }
        );

        // The keys must match the puts exactly, including case, because the Hashtable compares
        // string keys by equality.
        controlPoint = getCharacteristic("00001531-1212-EFDE-1523-785FEABCD123");
        packet = getCharacteristic("00001532-1212-EFDE-1523-785FEABCD123");
    }
}
