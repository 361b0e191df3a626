/*
 * Keeps a set of named circular regions, registers each one as a LocationManager proximity alert,
 * and checks whether the device is inside them on a dedicated looper thread using single GPS
 * fixes. Callers go through initialize and then start before adding regions, because addRegion,
 * checkRegionState and onUnknownEvent use the looper thread and the LocationManager that the
 * thread creates. The thread's work handler requests a fix, and the location listener compares
 * that fix with the regions, retries coarse fixes, and reports entry, exit, state or failure to
 * the RegionManager2 listener. While regions exist, each processed poke schedules the next exact
 * alarm at the persisted interval. Each message carries a wake lock that stays held until a fix is
 * handled.
 */
package com.drarotec.lib233.regions;

import app.store.Platform;

import acorn.core.SessionUtils;

import app.receiver.MamReceiver;
import intents.PendingIntentFactory;
import app.meltevan.GeoPosition;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.registry.PersistedValue;
import app.registry.RegistryListener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The single instance lives in the static instance field and only initialize creates it, so
 * getInstance returns null before that.
 */
class RegionManager {
	/**
	 * The queued event types hold only a region name, and initialize replays them in arrival
	 * order.
	 */
	static class EnterEvent {
		final String region;
		
		EnterEvent(String region) {
			this.region = region;
		}
	}
	
	static class ExitEvent {
		final String region;
		
		ExitEvent(String region) {
			this.region = region;
		}
	}
	
	static class UnknownEvent {
		final String region;
		
		UnknownEvent(String region) {
			this.region = region;
		}
	}
	
	static class PokeEvent {}
	
	/**
	 * UNKNOWN holds until an accurate fix or an event picks a side, which lets the first
	 * unrequested fix report either an entry or an exit.
	 */
	enum Containment {
		UNKNOWN, INSIDE, OUTSIDE
	}
	
	private static class RegionState {
		/**
		 * The request code is persisted per region name, so removeRegion can rebuild a matching
		 * PendingIntent without the original one.
		 */
		int requestCode;
		/**
		 * The intent carries latitude, longitude and radius extras, which the location listener
		 * reads back to test each fix.
		 */
		Intent intent;
		PendingIntent pendingIntent;
		boolean pending; // client-requested state check
		/**
		 * Counts fixes rejected for accuracy in a row. It is reset when a fix is accepted, a state
		 * check starts or a check fails.
		 */
		int attempts;
		Containment state;
		
		RegionState(int requestCode, Intent intent, PendingIntent pendingIntent) {
			this.requestCode = requestCode;
			this.intent = intent;
			this.pendingIntent = pendingIntent;
			this.pending = false;
			this.attempts = 0;
			this.state = Containment.UNKNOWN;
		}
	}
	
	/**
	 * The filter uses the same action that buildAlertIntent sets, so the receiver registered in
	 * start gets the proximity broadcasts.
	 */
	private static final IntentFilter proximityFilter = new IntentFilter("com.aegismobility.regions.PROXIMITY_ALERT");
	private static RegionManager instance = null;
	private final AppLogger logger = new AppLogger(Subsystem.REGIONS);
	private final RegionManager2 listener;
	private final Platform host;
	/**
	 * This raw list is written only while instance is null and is cleared once initialize has
	 * replayed it.
	 */
	private static final ArrayList pendingEvents = new ArrayList();
	private final MamReceiver receiver;
	private final Map regions; // region name -> RegionState
	private LocationManager locationManager;
	private final AlarmManager alarmManager;
	private final PowerManager powerManager;
	/**
	 * Holds the server time in ms of the last alarm scheduling and is used only to log poke
	 * latency; cancelAlarm resets it to zero.
	 */
	private long lastPokeTime;
	/**
	 * Mirrors whether the persisted interval is at least 30000 ms; scheduleExactAlarm does nothing
	 * while it is false.
	 */
	private boolean active;
	private final PersistedValue scheduler;
	/**
	 * Seeded once at class load; each region name without a stored code takes the next value.
	 */
	private static int requestCounter = SessionUtils.getServerTimeSeconds();
	private GeofenceThread looperThread = null;
	private class GeofenceThread extends Thread {
		PowerManager.WakeLock wakeLock;
		final int maxRetries;
		volatile Handler workHandler; // handle poke and state check, request location update
		volatile Handler callbackHandler; // terminates looper
		/**
		 * Set last in run, after both handlers exist; startThread waits for it so that no post
		 * ever finds a null handler.
		 */
		volatile boolean ready;
		
		private final LocationListener locationListener;
		private GeofenceThread() {
			ready = false;
			maxRetries = 3;

			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					Iterator<Map.Entry<String, RegionState>> it = regions.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, RegionState> entry = it.next();
						RegionState state = entry.getValue();
						if(state.pendingIntent != null) {
							// If an extra is missing the defaults apply, which is a radius of 1 m
							// at latitude and longitude 0.
							float radius = state.intent.getFloatExtra("radius", 1f);
							double latitude = state.intent.getDoubleExtra("latitude", 0.0);
							double longitude = state.intent.getDoubleExtra("longitude", 0.0);
							
							// allow worse horizontal accuracy when regions are small
							float acc = radius < 20 ? radius : radius / 2;
							
							// Each region tolerates three rejected fixes; once attempts reaches 3,
							// the next fix reports failure whatever its accuracy.
							if(state.attempts < maxRetries) {
								// The threshold comes from the radius: a 10 m radius accepts
								// accuracy up to 10 m, and a 40 m radius accepts up to 20 m. A fix
								// with no accuracy counts as too coarse.
								if(!location.hasAccuracy() || location.getAccuracy() > acc) {
									try {
										// Asks for another fix on this looper; the return below
										// leaves the remaining regions unchecked for this fix.
										locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.myLooper());
									} catch(SecurityException e) {
										logger.error(this, "user has not granted permission to use location");
									}
									++state.attempts;
									// wait for the next fix, the wake lock stays held
									return;
								}
								else {
									state.attempts = 0;
									Location target = new Location("");
									target.setLatitude(latitude);
									target.setLongitude(longitude);
									// distanceTo works in metres, so the radius is read as metres,
									// and a point exactly on the boundary counts as outside.
									boolean inside = location.distanceTo(target) < radius;
									// A requested check always publishes, even when the state is
									// unchanged; otherwise only a change of side is published, so
									// repeated fixes inside a region publish nothing.
									if(state.pending) {
										onState(state, entry.getKey(), inside);
									}
									else {
										if(inside && state.state != Containment.INSIDE) {
											onEnter(state, entry.getKey());
										}
										else if(!inside && state.state != Containment.OUTSIDE) {
											onExit(state, entry.getKey());
										}
									}
								}
							}
							else {
								logger.warn(this,"unable to determine region state, sending failed event for region: " + entry.getKey());
								// onStateFailed resets attempts, so the next fix starts a fresh
								// count of three.
								onStateFailed(state, entry.getKey());
							}
						}
					}
					
					// Reached after the whole loop finishes; it releases the lock that the last
					// work message handed over.
					if (wakeLock != null) {
						if (wakeLock.isHeld()) {
							wakeLock.release();
						}
						wakeLock = null;
					}
				}
				
				@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
				
				@Override
				public void onProviderEnabled(String provider) {
					// Only enabling the GPS provider is reported as location authorization.
					if (provider.equals(LocationManager.GPS_PROVIDER)) {
						Context context = (Context)host.getContext();
						listener.publishLocationAuthorized(context);
					}
				}
				
				@Override public void onProviderDisabled(String provider) {}
			};
		}

		/**
		 * Uses request code 0 and the same receiver each time, so the alarm set in
		 * scheduleExactAlarm matches the one cancelled in cancelAlarm.
		 */
		PendingIntent buildAlarmIntent(int flags) {
			Context context = (Context)host.getContext();
			Intent alarmIntent = new Intent(context, AcoRegionsAlarmReceiver.class);
			return PendingIntentFactory.getAlarmBroadcast(context, 0, alarmIntent, flags);
		}

		@Override
		public void run() {
			// Must come before creating the handlers, which bind to this thread's looper, so all
			// messages and fixes are handled on this thread.
			Looper.prepare();
			
			Context context = (Context)host.getContext();
			// Assigned here on the looper thread; addRegion and removeRegion use it, so they
			// depend on start having run.
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

			workHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// A message with a wake lock releases the held lock and takes the new one,
					// which stays held until the listener finishes a fix or the 120 s timeout
					// expires.
					if (msg.obj != null) {
						if (wakeLock != null && wakeLock.isHeld()) {
							wakeLock.release();
						}
						wakeLock = (PowerManager.WakeLock) msg.obj;
					}
					
					try {
						locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.myLooper());
					}
					catch (SecurityException e) {
						logger.error(this, "user has not granted permission to use location");
					}
					
					// Only pokes (what 1001) reschedule the alarm and so keep the periodic chain
					// running; state checks use what 0 and do not.
					if (msg.what == 1001) {
						logger.info(this, "region poke processed after " + (SessionUtils.getServerTimeMillis() - lastPokeTime) + "ms");
						scheduleExactAlarm();
					}
					
					return true;
				}
			});
			
			// Any message sent to this handler quits the looper, which ends run and lets the join
			// in stopThread return.
			callbackHandler = new Handler(msg -> {
				Looper.myLooper().quit();
				return true;
			});
			ready = true;
			
			Looper.loop();
		}
		
		final boolean isReady() {
			return ready;
		}
		
		/**
		 * requestCode becomes msg.what; pokeRegionCheck passes 1001, so cancelAlarm can remove the
		 * poke while it is still queued.
		 */
		final synchronized void postPoke(int requestCode, PowerManager.WakeLock wakeLock) {
			workHandler.sendMessage(Message.obtain(workHandler, requestCode, wakeLock));
		}
		
		final synchronized void postStateCheck(PowerManager.WakeLock wakeLock) {
			workHandler.sendMessage(Message.obtain(workHandler, 0, wakeLock));
		}
		
		final synchronized void stopLooper() {
			cancelAlarm();
			// Posted at the front of the queue so the quit runs before pending work; Looper.quit
			// then discards the remaining messages.
			callbackHandler.sendMessageAtFrontOfQueue(Message.obtain(callbackHandler, 0, null));
		}
		
		final synchronized void scheduleExactAlarm() {
			if (active) {
				int delay = scheduler.getInt();
				PendingIntent mAlarmSender = buildAlarmIntent(PendingIntent.FLAG_UPDATE_CURRENT);
				
				// From API level S, exact alarms need canScheduleExactAlarms; when it returns
				// false no alarm is set, but lastPokeTime is still updated.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
					// The delay is the persisted interval in ms; for example, 90000 fires 90 s
					// from now, even while the device is idle.
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, mAlarmSender);
				} else if (alarmManager.canScheduleExactAlarms()) {
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, mAlarmSender);
				}
				lastPokeTime = SessionUtils.getServerTimeMillis();
			}
		}
		
		final synchronized void cancelAlarm() {
			// Cancels the pending alarm through a matching PendingIntent and also drops any queued
			// pokes.
			alarmManager.cancel(buildAlarmIntent(PendingIntent.FLAG_CANCEL_CURRENT));
			workHandler.removeMessages(1001);
			lastPokeTime = 0;
		}
	}
	
	private final RegistryListener timerCallback = new RegistryListener() {
		@Override
		public void onNotify() {
			// Example: an interval of 10000 with storage unavailable is persisted as 90000 and
			// active becomes true. With storage available it stays at 10000, active is false and
			// no further alarms are set.
			int interval = getValue().getIntValue();
			// if not connected, increase the check interval of the region poke
			if (!host.getStorage().isAvailable() && interval < 30000) {
				scheduler.setInt(90000);
				interval = 90000;
			}
			
			active = interval >= 30000;
		}
	};
	
	private RegionManager(Platform host, RegionManager2 listener) {
		// The default of 0 leaves the manager inactive, unless storage is unavailable at
		// construction, which raises the interval to 90000.
		this.scheduler = new PersistedValue("MZGT", 0);
		this.regions = new ConcurrentHashMap();
		this.receiver = new MamReceiver(new RegionEventReceiver(), proximityFilter);
		this.host = host;
		this.listener = listener;
		Context context = (Context)host.getContext();
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		
		if (!host.getStorage().isAvailable() && scheduler.getInt() < 30000) {
			scheduler.setInt(90000);
		}
		
		active = scheduler.getInt() >= 30000;
	}
	
	private Intent buildAlertIntent(Context context, String regionName, GeoPosition position, float radius) {
		Intent intent = new Intent(context, RegionEventReceiver.class);
		intent.setAction("com.aegismobility.regions.PROXIMITY_ALERT");
		intent.putExtra("regionName", regionName);
		intent.putExtra("latitude", position.getLatitude());
		intent.putExtra("longitude", position.getLongitude());
		intent.putExtra("radius", radius);
		return intent;
	}

	private PendingIntent buildPendingIntent(Context context, int requestCode, Intent intent) {
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
		// intent before this one is created.
		return PendingIntentFactory.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	private int getRequestCode(Context context, String regionName) {
		// The code is looked up first from the live region, then from the stored preference, and
		// only then newly assigned.
		RegionState region = (RegionState) regions.get(regionName);

		if (region != null) {
			return region.requestCode;
		}

		SharedPreferences prefs = context.getSharedPreferences("ProximityRegions", Context.MODE_PRIVATE);
		int requestCode = prefs.getInt(regionName, 0);
		
		// Zero is the default for a missing key, so stored codes are never 0; a new code is
		// persisted for later removal.
		if (requestCode == 0) {
			requestCounter += 1;
			requestCode = requestCounter;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(regionName, requestCode);
			editor.apply();
		}
		
		return requestCode;
	}
	
	static RegionManager getInstance() {
		return instance;
	}
	
	/**
	 * Buffers only while instance is null; once initialize has run, the event is ignored here.
	 */
	static void enqueueEarly(Object event) {
		if (instance == null) {
			pendingEvents.add(event);
		}
	}
	
	private void onState(RegionState region, String regionName, boolean containsPoint) {
		if(region == null) {
			logger.warn(logger,"received STATE event for nonexistent region["+regionName+"]");
			return;
		}
		// The side recorded here is what later unrequested fixes compare against, so only changes
		// from it are reported.
		region.state = containsPoint ? Containment.INSIDE : Containment.OUTSIDE;
		region.pending = false;
		region.attempts = 0;
		
		Context context = (Context)host.getContext();
		listener.publishRegionState(context, regionName, containsPoint);
	}
	
	private void onStateFailed(RegionState region, String regionName) {
		if(region == null) {
			logger.warn(logger,"received STATE_FAILED event for nonexistent region["+regionName+"]");
			return;
		}
		region.attempts = 0;
		
		Context context = (Context)host.getContext();
		listener.publishRegionStateFailed(context, regionName);
	}
	
	private void startThread() {
		if (looperThread == null) {
			looperThread = new GeofenceThread();
			looperThread.setName("REGIONS_GEOZONE_LOOPER");
			looperThread.start();
			
			// Waits until run has built the handlers, because start calls cancelAlarm on
			// workHandler immediately afterwards.
			while(!looperThread.isReady()) {
				SessionUtils.isReady(100);
			}
		}
	}
	
	private void stopThread() {
		if (looperThread != null) {
			looperThread.stopLooper();
			try {
				looperThread.join();
			}
			catch (InterruptedException e) {
				logger.error(this, "failed to join regions looper thread: interrupted");
			}
			// Cleared even on interruption, so a later startThread creates a fresh thread instead
			// of reusing the quitting one.
			looperThread = null;
		}
	}
	
	private void onEnter(RegionState region, String regionName) {
		if(region == null) {
			logger.warn(logger,"received ENTER event for nonexistent region["+regionName+"]");
			return;
		}
		
		Context context = (Context)host.getContext();
		region.state = Containment.INSIDE;
		listener.publishRegionEntered(context, regionName);
	}
	
	private void onExit(RegionState region, String regionName) {
		if(region == null) {
			logger.warn(logger,"received EXIT event for nonexistent region["+regionName+"]");
			return;
		}
		Context context = (Context)host.getContext();
		region.state = Containment.OUTSIDE;
		listener.publishRegionExited(context, regionName);
	}
	
	private boolean hasRegions() {
		return regions.size() > 0;
	}
	
	private void pokeRegionCheck() {
		// Before start and after stop there is no thread: the poke is dropped, and addRegion sets
		// the alarm again.
		if (looperThread == null) {
			return;
		}
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acorn:Poke_RegionCheck");
		if (wakeLock != null) {
			// A timed acquire, so the lock is released automatically after 120 s if no fix
			// arrives.
			wakeLock.acquire(120000L);
		}
		
		looperThread.postPoke(1001, wakeLock);
	}
	
	public static synchronized RegionManager initialize(Platform host, RegionManager2 listener) {
		if (instance == null) {
			instance = new RegionManager(host, listener);
			
			// Replay happens after instance is set but before any region is added, so enter and
			// exit events find no region and are only logged.
			for (int i = 0; i < pendingEvents.size(); i++) {
				Object event = pendingEvents.get(i);
				
				if (event instanceof EnterEvent) {
					EnterEvent arg = (EnterEvent)event;
					instance.onEnterEvent(arg.region);
				}
				else if (event instanceof ExitEvent) {
					ExitEvent arg = (ExitEvent)event;
					instance.onExitEvent(arg.region);
				}
				else if (event instanceof UnknownEvent) {
					UnknownEvent arg = (UnknownEvent)event;
					instance.onUnknownEvent(arg.region);
				}
				else if (event instanceof PokeEvent) {
					instance.pokeRegionCheck();
				}
			}
			
			pendingEvents.clear();
		}
		
		return instance;
	}
	
	void checkRegionState(String regionName) {
		RegionState state = (RegionState)regions.get(regionName);
		
		if(state != null) {
			// pending makes the next accurate fix publish the state whether or not it changed, and
			// resetting attempts gives that check its full three retries.
			state.pending = true;
			state.attempts = 0;
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acorn:Poke_RegionState");
			wakeLock.acquire(120000L);
			looperThread.postStateCheck(wakeLock);
		}
	}
	
	boolean containsRegion(String regionName) {
		return regions.containsKey(regionName);
	}
	
	public void start() {
		startThread();
		// Clears any alarm or queued poke left over; the alarm is set again when the first region
		// is added.
		looperThread.cancelAlarm();

		Context context = (Context)host.getContext();
		receiver.register(context);
		scheduler.addListener(timerCallback);
	}
	
	void removeRegion(String regionName, Object pendingIntent) {
		Context context = (Context)host.getContext();
		// Removed from the map first, so getRequestCode below reads the stored code; that read
		// must happen before the preference entry is deleted.
		regions.remove(regionName);
		PendingIntent pending = (PendingIntent)pendingIntent;
		
		if(pending == null) {
			// The placeholder position and radius are only extras, which PendingIntent matching
			// ignores; the action, receiver and request code identify it.
			Intent intent = buildAlertIntent(context, regionName, new GeoPosition(), 0.0f);
			pending = buildPendingIntent(context, getRequestCode(context, regionName), intent);
		}
		
		SharedPreferences.Editor editor = context.getSharedPreferences("ProximityRegions", Context.MODE_PRIVATE).edit();
		editor.remove(regionName);
		editor.apply();
		locationManager.removeProximityAlert(pending);

		// When the last region is gone, the periodic alarm is stopped.
		if (!hasRegions()) {
			looperThread.cancelAlarm();
		}
	}

	void onUnknownEvent(String regionName) {
		RegionState region = (RegionState)regions.get(regionName);
		// Unlike checkRegionState, this leaves pending false, so the fix yields an entry or exit
		// only if the side changed.
		if(region != null) {
			region.attempts = 0;
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acorn:Unknown_RegionEvent");
			wakeLock.acquire(120000L);
			looperThread.postStateCheck(wakeLock);
		}
	}
	
	Object addRegion(String regionName, GeoPosition geozone, float radius) {
		// Checked before insertion, so the alarm is scheduled only when the first region is added.
		boolean needsAlarm = !hasRegions();
		Context context = (Context)host.getContext();
		Intent proximityIntent = buildAlertIntent(context, regionName, geozone, radius);
		int requestCode = getRequestCode(context, regionName);
		PendingIntent pendingIntent = buildPendingIntent(context, requestCode, proximityIntent);
		
		try {
			// An expiration of -1 keeps the alert until it is removed.
			locationManager.addProximityAlert(geozone.getLatitude(), geozone.getLongitude(), radius, -1L, pendingIntent);
			// Stored only after the alert registers, so a permission failure returns null and
			// leaves the map unchanged. Re-adding a name resets its state to UNKNOWN.
			regions.put(regionName, new RegionState(requestCode, proximityIntent, pendingIntent));
		}
		catch (SecurityException e) {
			logger.error(this, "user has not granted permission to use location permission ACCESS_FINE_LOCATION");
			return null;
		}
		
		if(hasRegions() && needsAlarm) {
			looperThread.scheduleExactAlarm();
		}
		
		// Returned as an Object for the caller to hand back to removeRegion.
		return pendingIntent;
	}
	
	void poke() {
		pokeRegionCheck();
	}
	
	public void stop() {
		// copy first, removeRegion modifies the region map
		Map toRemove = new HashMap();
		
		Iterator<Map.Entry<String, RegionState>> it = regions.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, RegionState> entry = it.next();
			toRemove.put(entry.getKey(), entry.getValue().pendingIntent);
		}
		
		Iterator<Map.Entry<String, PendingIntent>> removeIt = toRemove.entrySet().iterator();
		while(removeIt.hasNext()) {
			Map.Entry<String, PendingIntent> entry = removeIt.next();
			// Each removal runs the normal path, so removing the last region also cancels the
			// alarm.
			removeRegion(entry.getKey(), entry.getValue());
		}
		
		// The thread stops only after the removals, because removeRegion still uses looperThread
		// and locationManager.
		stopThread();
		receiver.unregister();
		scheduler.removeListeners();
	}
	
	void onEnterEvent(String regionName) {
		// A null lookup is passed through, and onEnter logs it and publishes nothing.
		RegionState region = (RegionState)regions.get(regionName);
		onEnter(region, regionName);
	}

	void onExitEvent(String regionName) {
		RegionState region = (RegionState)regions.get(regionName);
		onExit(region, regionName);
	}
}
