/*
 * Watches the serving cell and publishes each change to the region manager. start and stop gate
 * the monitor. isActive begins watching, once fine location is granted, by posting listener
 * registration to the main thread. refresh ends watching and unregisters the listener. All state
 * is guarded by the monitor's lock, including the posted registration.
 */
package com.drarotec.lib233.regions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.content.ContextCompat;

import app.region.CellIdentity;
import app.store.Platform;

/**
 * Watches the serving cell for the cell regions and publishes each change of cell. Watching runs
 * between isActive, which starts it, and refresh, which ends it, while the monitor is started.
 */
class BluetoothMonitor {
	private final Platform host;
	private final RegionManager2 listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private PhoneStateListener cellListener;
	private boolean started;
	private boolean watching;

	BluetoothMonitor(Platform host, RegionManager2 listener) {
		this.host = host;
		this.listener = listener;
	}

	synchronized void start() {
		started = true;
	}

	synchronized void stop() {
		// Watching ends before started is cleared, so the cell listener is unregistered.
		refresh();
		started = false;
	}

	/**
	 * Starts watching the cell if it may be read.
	 *
	 * @return true while the cell is watched.
	 */
	synchronized boolean isActive() {
		final Context context = (Context) host.getContext();
		// While already watching, it returns true without posting again; without started or
		// permission it returns false.
		if (!watching && started
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// watching is set before the post, so a refresh that runs before the posted code makes
			// that code return without registering.
			watching = true;
			mainHandler.post(() -> {
				synchronized (BluetoothMonitor.this) {
					// Stops a refresh in between, or a second post, from registering an extra
					// listener.
					if (!watching || cellListener != null) {
						return;
					}
					cellListener = new PhoneStateListener() {
						@Override
						public void onCellLocationChanged(CellLocation location) {
							if (location instanceof GsmCellLocation) {
								GsmCellLocation gsm = (GsmCellLocation) location;
								// cid and lac are cut to short, so values above 32767 wrap, for
								// example 40000 becomes -25536.
								listener.publishCellRegionChanged(new CellIdentity((short) gsm.getCid(), (short) gsm.getLac(), telephony.getNetworkOperator()));
							} else if (location instanceof CdmaCellLocation) {
								CdmaCellLocation cdma = (CdmaCellLocation) location;
								listener.publishCellRegionChanged(new CellIdentity(cdma.getBaseStationLatitude(), cdma.getBaseStationLongitude()));
							} else {
								// Any other kind of location, including null, publishes UNKNOWN.
								listener.publishCellRegionChanged(CellIdentity.UNKNOWN);
							}
						}
					};
					telephony.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
				}
			});
		}
		return watching;
	}

	/**
	 * Stops watching the cell.
	 */
	synchronized void refresh() {
		// Cleared first so a registration still pending on the main thread gives up.
		watching = false;
		if (cellListener != null) {
			Context context = (Context) host.getContext();
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(cellListener, PhoneStateListener.LISTEN_NONE);
			cellListener = null;
		}
	}
}
