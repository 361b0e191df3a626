/*
 * Declares a service of nine characteristics, each built with property mask 2 and size 1 and
 * stored under its own identifier, and keeps a public field for each one. The fields are read back
 * from the table after the base constructor has attached every characteristic to this service.
 * Each field therefore refers to the same object that reads and writes go through.
 */
package ble.gatt;

import java.util.Hashtable;

public class DeviceInformationService extends GattService
{
    public final Characteristic manufacturerName;
    public final Characteristic modelNumber;
    public final Characteristic serialNumber;
    public final Characteristic hardwareRevision;
    public final Characteristic firmwareRevision;
    public final Characteristic softwareRevision;
    public final Characteristic systemIdentifier;
    public final Characteristic ieeeRegulatoryCertificate;
    public final Characteristic pnpIdentifier;

    public DeviceInformationService()
    {
        super("deviceInformationService", "180A", new Hashtable()
                {{
                    put("2A29", new Characteristic("manufacturerName", "2A29", 2, 1));
                    put("2A24", new Characteristic("modelNumber", "2A24", 2, 1));
                    put("2A25", new Characteristic("serialNumber", "2A25", 2, 1));
                    put("2A27", new Characteristic("hardwareRevision", "2A27", 2, 1));
                    put("2A26", new Characteristic("firmwareRevision", "2A26", 2, 1));
                    put("2A28", new Characteristic("softwareRevision", "2A28", 2, 1));
                    put("2A23", new Characteristic("systemIdentifier", "2A23", 2, 1));
                    put("2A2A", new Characteristic("ieeeRegulatoryCertificate", "2A2A", 2, 1));
                    put("2A50", new Characteristic("pnpIdentifier", "2A50", 2, 1));
                }});

        // A key missing from the table would leave the field null, so each lookup key must match a
        // put above exactly.
        manufacturerName = getCharacteristic("2A29");
        modelNumber = getCharacteristic("2A24");
        serialNumber = getCharacteristic("2A25");
        hardwareRevision = getCharacteristic("2A27");
        firmwareRevision = getCharacteristic("2A26");
        softwareRevision = getCharacteristic("2A28");
        systemIdentifier = getCharacteristic("2A23");
        ieeeRegulatoryCertificate = getCharacteristic("2A2A");
        pnpIdentifier = getCharacteristic("2A50");
    }
}
