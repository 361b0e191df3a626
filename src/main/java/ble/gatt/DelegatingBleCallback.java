/*
 * Implements SessionManager by forwarding every call to a connection object, which the library
 * loader creates for a task id and an event listener. The wrapper adds behaviour in two places.
 * First, setListener also points the given service at this wrapper, so the service's reads and
 * writes come back through it. Second, setServiceEnabled sets the flag for the service's
 * identifier and then detaches the service, after which its reads and writes return false or 0.
 */
package ble.gatt;

import app.store.SessionManager;

import app.task.TaskId;

import files.FirmwareFile;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class DelegatingBleCallback implements SessionManager
{
    private final SessionManager delegate;

    public DelegatingBleCallback(TaskId taskId, BleEventListener listener)
    {
        // The delegate is created once per instance and never replaced, so every forwarded call
        // reaches the same connection.
        delegate = acorn.core.LibraryLoader.getLibrary().createConnection(taskId, listener);
    }

    @Override
    public void setCredentials(String deviceAddress, FirmwareFile firmwareFile)
    {
        delegate.setCredentials(deviceAddress, firmwareFile);
    }

    @Override
    public boolean isConnected()
    {
        return delegate.isConnected();
    }

    @Override
    public void setFlag(String serviceUuid, boolean enable)
    {
        delegate.setFlag(serviceUuid, enable);
    }

    @Override
    public void close()
    {
        delegate.close();
    }

    @Override
    public void setItems(Vector coupons)
    {
        delegate.setItems(coupons);
    }

    @Override
    public void setEnabledFor(String deviceAddress, boolean enable)
    {
        delegate.setEnabledFor(deviceAddress, enable);
    }

    @Override
    public void reset()
    {
        delegate.reset();
    }

    @Override
    public boolean canMerge(String deviceAddress, String serviceUuid, Characteristic characteristic)
    {
        return delegate.canMerge(deviceAddress, serviceUuid, characteristic);
    }

    @Override
    public boolean isSame(String deviceAddress, String serviceUuid)
    {
        return delegate.isSame(deviceAddress, serviceUuid);
    }

    @Override
    public void setListener(GattService app)
    {
        delegate.setListener(app);
        // Runs after the delegate is given the service. Passing this rather than the delegate
        // keeps the service's calls on the wrapper.
        app.setConnection(this);
    }

    @Override
    public void setHeaders(String uuid, HashMap values)
    {
        delegate.setHeaders(uuid, values);
    }

    @Override
    public void removeEntry(String uuid)
    {
        delegate.removeEntry(uuid);
    }

    @Override
    public int compare(String uuid, String deviceAddress, Characteristic characteristic)
    {
        return delegate.compare(uuid, deviceAddress, characteristic);
    }

    @Override
    public void add(String value, String serviceUuid, Vector domIds)
    {
        delegate.add(value, serviceUuid, domIds);
    }

    @Override
    public boolean isBetter(String serviceUuid, String deviceAddress, Characteristic characteristic)
    {
        return delegate.isBetter(serviceUuid, deviceAddress, characteristic);
    }

    @Override
    public boolean contains(String serviceUuid)
    {
        return delegate.contains(serviceUuid);
    }

    @Override
    public void delete(String serviceUuid)
    {
        delegate.delete(serviceUuid);
    }

    @Override
    public void update(String serviceUuid, Vector items)
    {
        delegate.update(serviceUuid, items);
    }

    @Override
    public void schedule(long a, List b, List c)
    {
        delegate.schedule(a, b, c);
    }

    @Override
    public void select(String deviceAddress)
    {
        delegate.select(deviceAddress);
    }

    public void setServiceEnabled(GattService gattService, boolean enabled)
    {
        setFlag(gattService.getServiceUuid(), enabled);
        // Clears the service's connection, so isCharacteristicAvailable returns false until
        // setListener is called again.
        gattService.setConnection(null);
    }
}
