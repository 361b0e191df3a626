/*
 * Declares a second firmware-update service with a control point and a packet characteristic under
 * long identifiers, and exposes both as fields read back from the base table.
 */
package ble.gatt;

import java.util.Hashtable;

public class SecureDfuService extends GattService
{
    public final Characteristic controlPoint;
    public final Characteristic packet;

    public SecureDfuService()
    {
        super("secureDeviceFirmwareUpdate", "FE59", new Hashtable()
                {
                    {
                        put("8EC90001-F315-4F60-9FB8-838830DAEA50", new Characteristic("dfuControlPoint", "8EC90001-F315-4F60-9FB8-838830DAEA50", 24, 2));
                        // This packet entry uses a different property mask from the packet entry
                        // in DfuService.
                        put("8EC90002-F315-4F60-9FB8-838830DAEA50", new Characteristic("dfuPacket", "8EC90002-F315-4F60-9FB8-838830DAEA50", 20, 2));
                    }
                }
        );

        controlPoint = getCharacteristic("8EC90001-F315-4F60-9FB8-838830DAEA50");
        packet = getCharacteristic("8EC90002-F315-4F60-9FB8-838830DAEA50");
    }
}
