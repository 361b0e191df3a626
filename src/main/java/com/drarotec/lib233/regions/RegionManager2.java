/*
 * Singleton that ties Bluetooth, geographic proximity and beacon monitoring together behind the
 * PropertyStore interface, mapping its generic methods onto region operations. getInstance creates
 * the three monitors, and release starts them. getProperty and put add and remove beacon regions;
 * getValue and setProperty do the same for geographic regions. The monitors report back through
 * the package-private publish methods. Each of these wraps its event with a PowerWakeLock named
 * after the event and dispatches it to pluginHost through EventDispatcher.
 */
package com.drarotec.lib233.regions;

import scanning.RegionScanner;

import app.store.PropertyStore;
import app.store.Platform;

import acorn.core.LibraryLoader;

import android.content.Context;

import com.drarotec.lib233.common.PowerWakeLock;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.meltevan.GeoPosition;
import app.region.BeaconIdentifier;
import app.region.CellIdentity;
import app.region.RegionListener;
import app.region.RegionMonitor;
import app.task.EventDispatcher;
import app.task.TaskId;

public class RegionManager2 implements PropertyStore {
	private final AppLogger logger = new AppLogger(Subsystem.REGIONS);
	private static RegionManager2 instance = null;
	private final Platform contextSource;
	private final TaskId pluginHost;
	private final RegionScanner regionScanner;
	private final RegionManager proximityMonitor;
	private final BluetoothMonitor bluetoothMonitor;

	/**
	 * Builds the three monitors with this object as their publisher; none of them starts until
	 * release is called.
	 */
	private RegionManager2(TaskId pluginHost) {
		contextSource = LibraryLoader.getLibrary();
		this.pluginHost = pluginHost;
		bluetoothMonitor = new BluetoothMonitor(contextSource, this);
		proximityMonitor = RegionManager.initialize(contextSource, this);
		regionScanner = new BeaconRegionMonitor(contextSource, this);
	}
	
	/**
	 * Starts Bluetooth, proximity and beacon monitoring in that order. The beacon monitor's start
	 * creates its cleanup thread, so this must run before beacon sightings arrive.
	 */
	@Override
	public void release() {
		bluetoothMonitor.start();
		proximityMonitor.start();
		regionScanner.start();
	}
	
	void publishCellRegionChanged(CellIdentity cellInfo) {
    	// Unlike the other publish methods, this one takes its context from contextSource, and its
    	// lock tag begins with the cell's toString().
    	PowerWakeLock msgLock = new PowerWakeLock(contextSource,    cellInfo.toString() + "_CHANGED_CELL_REGION", true);
    	RegionMonitor.CellChangeEvent mcwe = new RegionMonitor.CellChangeEvent(cellInfo, msgLock);
    	EventDispatcher.getInstance().dispatch(pluginHost, mcwe, pluginHost);  	
	}
	
	void publishLocationAuthorized(Context context) {
    	PowerWakeLock msgLock = new PowerWakeLock(context, "LOCATION_AUTHORIZED", true);
    	RegionMonitor.RegionsAuthorizedEvent mcwe = new RegionMonitor.RegionsAuthorizedEvent(msgLock);
    	EventDispatcher.getInstance().dispatch(pluginHost, mcwe, pluginHost);  	
	}
	
	void publishRegionEntered(Context context, String regionName) {
    	PowerWakeLock msgLock = new PowerWakeLock(context, regionName + "_ENTERED_REGION", true);
    	RegionMonitor.RegionEnterEvent mcwe = new RegionMonitor.RegionEnterEvent(regionName, msgLock);
    	EventDispatcher.getInstance().dispatch(pluginHost, mcwe, pluginHost);  	
	}
	
	void publishRegionExited(Context context, String regionName) {
    	PowerWakeLock msgLock = new PowerWakeLock(context, regionName + "_EXITED_REGION", true);
    	RegionMonitor.RegionExitEvent mcwe = new RegionMonitor.RegionExitEvent(regionName, msgLock);
    	EventDispatcher.getInstance().dispatch(pluginHost, mcwe, pluginHost);  	
	}

	/**
	 * Chooses the event form from which ids are present, testing minor first. For region R1 with
	 * major 3 and minor 7, the tag is R1_RANGE_CHANGE3_7_REGION. With only major 3 it is
	 * R1_RANGE_CHANGE3_REGION, and with neither it is R1_RANGE_CHANGE_REGION.
	 */
	void publishRangeChange(Context context, String regionName, String uuid, Integer major, Integer minor, float accuracy, int rssi) {
		StringBuilder regionBuilder = new StringBuilder(regionName);
		RegionMonitor.BeaconRangeEvent rce = null;
		if (minor != null) {
			PowerWakeLock msgLock = new PowerWakeLock(context, regionBuilder.append("_RANGE_CHANGE").append(major).append('_').append(minor).append("_REGION").toString(), true);
			rce = new RegionMonitor.BeaconRangeEvent(regionName, uuid, major, minor, accuracy, rssi, msgLock);
			EventDispatcher.getInstance().dispatch(pluginHost, rce, pluginHost);
		} else if (major != null) {
			PowerWakeLock msgLock = new PowerWakeLock(context, regionBuilder.append("_RANGE_CHANGE").append(major).append("_REGION").toString(), true);
			rce = new RegionMonitor.BeaconRangeEvent(regionName, uuid, major, accuracy, rssi, msgLock);
			EventDispatcher.getInstance().dispatch(pluginHost, rce, pluginHost);
		} else {
			PowerWakeLock msgLock = new PowerWakeLock(context, regionBuilder.append("_RANGE_CHANGE").append("_REGION").toString(), true);
			rce = new RegionMonitor.BeaconRangeEvent(regionName, uuid, accuracy, rssi, msgLock);
			EventDispatcher.getInstance().dispatch(pluginHost, rce, pluginHost);
		}
	}
	
	void publishRegionState(Context context, String requestId, boolean inside) {
		PowerWakeLock msgLock = new PowerWakeLock(context, requestId + "_REGION_STATE", true);
		RegionMonitor.RegionStateEvent mcwe = new RegionMonitor.RegionStateEvent(requestId, inside, msgLock);
    	EventDispatcher.getInstance().dispatch(pluginHost, mcwe, pluginHost);  		
	}

	void publishRegionStateFailed(Context context, String requestId) {
		PowerWakeLock msgLock = new PowerWakeLock(context, requestId + "_REGION_STATE_FAILED", true);
		RegionMonitor.RegionStateFailedEvent mcwe = new RegionMonitor.RegionStateFailedEvent(requestId, msgLock);
    	EventDispatcher.getInstance().dispatch(pluginHost, mcwe, pluginHost);  		
	}
	
	/**
	 * Creates the single instance on first use. The pluginHost given on that first call is kept,
	 * and later arguments are ignored.
	 */
	public static synchronized PropertyStore getInstance(TaskId pluginHost) {
		if (instance == null) {
			instance = new RegionManager2(pluginHost);
		}
		return instance;
	}

    /**
     * Adds a beacon region and returns the region id produced by the beacon monitor.
     */
    @Override
    public Object getProperty(String requestId, BeaconIdentifier regionRequest, RegionListener listener) {
    	return regionScanner.addRegion(requestId, regionRequest, listener);
    }
    
	/**
	 * Adds a circular geographic region of the given radius to the proximity monitor.
	 */
	@Override
	public Object getValue(String requestId, GeoPosition regionRequest, float radius, RegionListener listener) {
		return proximityMonitor.addRegion(requestId, regionRequest, radius);
	}

	/**
	 * Removes a geographic region; put is the matching removal for beacon regions.
	 */
	@Override
	public void setProperty(String requestId, Object regionId) {
		proximityMonitor.removeRegion(requestId, regionId);
	}
	
	/**
	 * Stops Bluetooth and proximity monitoring, then closes the beacon monitor, which removes
	 * every beacon region and ends its cleanup thread.
	 */
	@Override
	public void close() {
		bluetoothMonitor.stop();
		proximityMonitor.stop();
		regionScanner.close();
	}

	/**
	 * Asks for a region's current state. Proximity regions are checked first, so an id known to
	 * both monitors is reported only by the proximity monitor, and an id unknown to both publishes
	 * nothing.
	 */
	@Override
	public void remove(String desc) {
		if (proximityMonitor.containsRegion(desc)) {
			proximityMonitor.checkRegionState(desc);
		} else if (regionScanner.containsRegion(desc)) {
			regionScanner.checkRegionState(desc);
		}
	}

	@Override
	public void flush() {
		bluetoothMonitor.refresh();
	}

	@Override
	public void put(String desc, Object object) {
		regionScanner.removeRegion(desc, object);
	}

	/**
	 * Reports whether the Bluetooth monitor is active.
	 */
	@Override
	public boolean isConnected() {
		return bluetoothMonitor.isActive();
	}
}
