/*
 * Base for GATT services. It holds a table of characteristics keyed by identifier, makes itself
 * the owner of each one, and forwards reads and writes to a connection object once one is set.
 * Every read or write first checks availability through connection.isSame. With no connection or a
 * negative answer, reads return false and writes return 0 without touching the connection.
 * Characteristics reach readCharacteristic and writeCharacteristic through their owner reference,
 * while readValue and writeValue look them up by identifier.
 */
package ble.gatt;

import app.defect.AppLogger;
import app.defect.Subsystem;

import app.store.Matcher2;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class GattService
{
    private final AppLogger queue = new AppLogger(Subsystem.BLUETOOTH);

    private final String serviceName;
    private final String serviceUuid;
    private final Hashtable characteristics;
    /**
     * Package-private and set only through setConnection; null means the service is detached.
     */
    Matcher2 connection;

    public GattService(String serviceName, String serviceUuid, Hashtable characteristics)
    {
        this.serviceName = serviceName;
        this.serviceUuid = serviceUuid;
        this.characteristics = characteristics;

        // Runs inside the constructor, so subclass fields fetched afterwards see characteristics
        // already bound to this service.
        Enumeration e = characteristics.elements();
        while (e.hasMoreElements())
            ((Characteristic) e.nextElement()).setService(this);
    }

    public Characteristic getCharacteristic(String uuid)
    {
        return (Characteristic) characteristics.get(uuid);
    }

    public boolean isCharacteristicAvailable(String uuid)
    {
        if (connection != null)
            return connection.isSame(uuid, getServiceUuid());
        else
            return false;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public boolean writeValue(String deviceAddress, String characteristicUuid)
    {
        // An identifier missing from the table passes null to the connection.
        if (isCharacteristicAvailable(deviceAddress))
            return connection.isBetter(deviceAddress, serviceUuid, (Characteristic) characteristics.get(characteristicUuid));
        else
            return false;
    }

    void setConnection(Matcher2 connection)
    {
        this.connection = connection;
    }

    boolean readCharacteristic(String deviceAddress, Characteristic characteristic)
    {
        if (isCharacteristicAvailable(deviceAddress))
            return connection.canMerge(deviceAddress, serviceUuid, characteristic);
        else
            return false;
    }

    public boolean readValue(String deviceAddress, String characteristicUuid)
    {
        if (isCharacteristicAvailable(deviceAddress))
            return connection.canMerge(deviceAddress, serviceUuid, (Characteristic) characteristics.get(characteristicUuid));
        else
            return false;
    }

    public String getServiceUuid()
    {
        return serviceUuid;
    }

    int writeCharacteristic(String deviceAddress, Characteristic characteristic)
    {
        if (isCharacteristicAvailable(deviceAddress))
            return connection.compare(deviceAddress, serviceUuid, characteristic);
        else
            return 0;
    }
}
