/*
 * Exposes the SessionManager interface on top of the object returned by
 * BleCentralImpl.getInstance(), with most calls gated on an opened flag. removeEntry opens the
 * central by registering this object with the gateway under the given id, and close unregisters
 * everything and clears the flag. While closed, a gated call logs an error and returns false or
 * nothing without reaching the gateway. The package-private enqueue methods wrap results into
 * BleEvent objects addressed to the stored handler. Each event carries a per-device store opened
 * from the Platform, and is dispatched through EventDispatcher with the scheduler TaskId.
 */
package ble;

import app.store.SessionManager;
import app.store.Platform;

import app.task.EventDispatcher;
import app.task.TaskId;

import app.defect.AppLogger;
import app.defect.Subsystem;

import ble.gatt.BleError;
import ble.gatt.BleEvent;
import ble.gatt.BleEvent.BleEventType;
import ble.gatt.BleEventListener;
import ble.gatt.Characteristic;
import ble.gatt.GattService;

import files.FirmwareFile;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class BleCentral
	implements SessionManager
{
	/**
	 * Set only by removeEntry and cleared only by close; every public method except canMerge,
	 * compare and isBetter reads it before calling the gateway.
	 */
	private boolean opened;
	private final BleCentralImpl gateway;
	/**
	 * Used only to open the store named from the device address that travels with each dispatched
	 * event.
	 */
	private final Platform lockManager;
	private final TaskId scheduler;
	/**
	 * Listener every dispatched BleEvent is addressed to.
	 */
	private final BleEventListener handler;
	private final AppLogger logger = new AppLogger(Subsystem.BLUETOOTH);

	/**
	 * Starts closed, so removeEntry must run before the gated methods do anything beyond logging.
	 */
	public BleCentral(Platform manager, TaskId scheduler, BleEventListener handler)
	{
		lockManager = manager;
		this.scheduler = scheduler;
		this.handler = handler;
		opened = false;
		gateway = BleCentralImpl.getInstance();
	}

	@Override  // SessionManager
	public void setCredentials(String address, FirmwareFile file)
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot upgrade device");
			return;
		}
		gateway.upgradeFirmware(this, address, file);
	}

	@Override  // SessionManager
	public boolean isConnected()
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot check for service discovery");
			return false;
		}
		return gateway.acquireDiscovery(this);
	}

	@Override  // SessionManager
	public void setFlag(String uuid, boolean value)
	{
		if (!opened)
		{
			// The gateway is still consulted on this error path, only to turn the uuid into a
			// readable name for the log line.
			logger.error(this, "central not opened yet; cannot remove service " + gateway.getServiceName(uuid));
			return;
		}
		gateway.removeService(uuid, value);
	}

	@Override  // SessionManager
	public void close()
	{
		if (!opened)
		{
			// A second close, or a close before any removeEntry, returns here without touching the
			// gateway.
			return;
		}
		gateway.unregisterAll(this);
		opened = false;
	}

	@Override  // SessionManager
	public void setItems(Vector uuids)
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot retrieve known devices");
			return;
		}
		gateway.filterConnectedDevices(uuids);
	}

	@Override  // SessionManager
	public void setEnabledFor(String uuid, boolean value)
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot change auto connect setting for device");
			return;
		}
		gateway.setBondRequired(uuid, value);
	}

	@Override  // SessionManager
	public void reset()
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot stop service discovery");
			return;
		}
		// Only the callback is unregistered and opened stays true, so later calls still reach the
		// gateway, unlike after close.
		gateway.unregisterCallback(this);
	}

	@Override  // SessionManager
	public boolean canMerge(String deviceId, String serviceUuid, Characteristic characteristic)
	{
		// No opened check here, so the gateway is called and its result returned even before
		// removeEntry.
		return gateway.enableCharacteristicNotification(deviceId, serviceUuid, characteristic);
	}

	@Override  // SessionManager
	public boolean isSame(String address, String service)
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot check state of service " + gateway.getServiceName(service));
			return false;
		}
		return gateway.hasService(address, service);
	}

	@Override  // SessionManager
	public void setListener(GattService service)
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot add service " + service.getServiceName());
			return;
		}
		gateway.addServiceRegistration(this, service);
	}

	@Override  // SessionManager
	public void setHeaders(String address, HashMap headers)
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot connect device");
			return;
		}
		gateway.connect(this, address, headers);
	}

	@Override  // SessionManager
	public void removeEntry(String id)
	{
		// Repeat calls while open are ignored, so the id from the first call stays registered
		// until close.
		if (opened)
		{
			return;
		}
		gateway.registerListener(this, id);
		// Set only after registerListener returns, so if that call throws the central stays
		// closed.
		opened = true;
	}

	@Override  // SessionManager
	public int compare(String address, String serviceUuid, Characteristic characteristic)
	{
		return gateway.writeCharacteristicSync(address, serviceUuid, characteristic);
	}

	@Override  // SessionManager
	public void add(String address, String serviceUuid, Vector headers)
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot retrieve connected devices running service " + address);
			return;
		}
		gateway.findDevicesByService(this, address, serviceUuid, headers);
	}

	@Override  // SessionManager
	public boolean isBetter(String id, String serviceUuid, Characteristic characteristic)
	{
		return gateway.readCharacteristicSync(id, serviceUuid, characteristic);
	}

	@Override  // SessionManager
	public boolean contains(String address)
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot get auto connect setting for device");
			return false;
		}
		return gateway.isBondRequired(address);
	}

	@Override  // SessionManager
	public void delete(String address)
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot remove device bond");
			return;
		}
		gateway.removeBond(this, address);
	}

	@Override  // SessionManager
	public void update(String address, Vector uuids)
	{
		if (!opened)
		{
			// Builds a comma-separated list of service names for the log, e.g. two uuids give
			// "NameA, NameB" with no trailing separator.
			StringBuilder builder = new StringBuilder();
			boolean first = true;
			for (String uuid : (Vector<String>) uuids)
			{
				if (!first)
				{
					builder.append(", ");
				}
				builder.append(gateway.getServiceName(uuid));
				first = false;
			}
			logger.error(this, "central not opened yet; cannot connect services " + builder.toString());
			return;
		}
		gateway.discoverServices(this, address, uuids);
	}

	@Override  // SessionManager
	public void schedule(long times, List categoryList, List serviceUuids)
	{
		for (String category : (List<String>) categoryList)
		{
		}
		for (String uuid : (List<String>) serviceUuids)
		{
			gateway.getServiceName(uuid);
		}
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot perform discovery");
			return;
		}
		gateway.startScan(this, times, categoryList, serviceUuids);
	}

	@Override  // SessionManager
	public void select(String address)
	{
		if (!opened)
		{
			logger.error(this, "central not opened yet; cannot disconnect device");
			return;
		}
		gateway.disconnect(address);
	}

	/**
	 * Each enqueue method opens the store named "ble_lock_" plus the device address, so events for
	 * the same device share one store name, e.g. "AA" gives "ble_lock_AA".
	 */
	void enqueueConnect(String deviceAddress, BleEventType eventType)
	{
		EventDispatcher.getInstance().dispatch(
			scheduler,
			new BleEvent(deviceAddress, handler, eventType, lockManager.openStore("ble_lock_" + deviceAddress, true)),
			scheduler);
	}

	/**
	 * Carries a write result: status, error code and characteristic uuid for the given service and
	 * device.
	 */
	void enqueueWrite(String serviceUuid, String deviceAddress, int status, BleError.ErrorCode code, String characteristicUuid)
	{
		EventDispatcher.getInstance().dispatch(
			scheduler,
			new BleEvent(deviceAddress, handler, serviceUuid, status, code, characteristicUuid, lockManager.openStore("ble_lock_" + deviceAddress, true)),
			scheduler);
	}

	void enqueueNotify(String serviceUuid, String deviceAddress, String value, BleEventType eventType)
	{
		EventDispatcher.getInstance().dispatch(
			scheduler,
			new BleEvent(deviceAddress, handler, serviceUuid, value, eventType, lockManager.openStore("ble_lock_" + deviceAddress, true)),
			scheduler);
	}

	void enqueueWriteValue(String serviceUuid, String deviceAddress, String characteristicUuid, BleEventType eventType, BleError.ErrorCode code, String value)
	{
		EventDispatcher.getInstance().dispatch(
			scheduler,
			new BleEvent(deviceAddress, handler, serviceUuid, characteristicUuid, eventType, code, value, lockManager.openStore("ble_lock_" + deviceAddress, true)),
			scheduler);
	}

	/**
	 * Variant that carries the raw bytes of a characteristic rather than a string value.
	 */
	void enqueueWriteBytes(String serviceUuid, String deviceAddress, String characteristicUuid, byte[] value)
	{
		EventDispatcher.getInstance().dispatch(
			scheduler,
			new BleEvent(deviceAddress, handler, serviceUuid, characteristicUuid, value, lockManager.openStore("ble_lock_" + deviceAddress, true)),
			scheduler);
	}

	/**
	 * Prefixes both the event id and the store name with "discover_", keeping discovery events
	 * apart from other events of the same device, e.g. device "AA" gives id "discover_AA" and
	 * store "ble_lock_discover_AA".
	 */
	void enqueueDiscover(String device, String serviceUuid, byte[] value, int connectionState)
	{
		EventDispatcher.getInstance().dispatch(
			scheduler,
			new BleEvent("discover_" + device, handler, device, serviceUuid, value, connectionState, lockManager.openStore("ble_lock_discover_" + device, true)),
			scheduler);
	}
}
