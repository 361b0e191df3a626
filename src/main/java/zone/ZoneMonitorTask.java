package zone;

import config.Constants;
import config.TaskIds;
import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import app.solrarix.CallNotifier;
import app.defect.AppLogger;
import app.meltevan.GeoPosition;
import app.meltevan.GpsFix;
import app.messages.PermissionState;
import app.messages.TriStateFlag;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.region.CellIdentity;
import app.region.CellRegion;
import app.region.CircleRegion;
import app.region.RegionEvent;
import app.region.RegionListener;
import app.region.RegionRequests;
import sensors.SensorDefaults;
import store.WakeLock;
import app.task.ManagedTask;
import app.task.TaskId;
import app.task.TaskTimer;
import app.timer.TimerScheduler;
import sensor.SampleListener;
import sensor.Schedule;
import sensor.SensorData;

/**
 * manages pause and resume of driving detection using a geo-fence around the
 * current position, taken from a GPS fix while the device is not driving.
 */
public class ZoneMonitorTask extends ManagedTask implements RegionListener {

	/**
	 * True after DENIED has been reported and false after ALLOWED, so each WiFi change is notified
	 * once. Starting false, ALLOWED is not reported until DENIED has been.
	 */
	private boolean wifiOn;
	/**
	 * if true indicates that a fix read is pending 
	 */
	private boolean gpsPending;
	private int gpsFixCount;
	private boolean zoneResumed = false;
	private boolean checkInProgress;
	private final AppLogger log5 = new AppLogger(Constants.LOG_TAG);
	private final AcornManager host;
	/**
	 * notifier used to report the WiFi service state
	 */
	private final CallNotifier geoService;
	/**
	 * timer interval used to establish the resume zone when not driving
	 */
	public PersistedValue pauseTimerProperty;
	/**
	 * timer interval used after detection is resumed
	 */
	public PersistedValue resumeTimerProperty;
	/**
	 * driving state, watched for changes
	 */
	private final PersistedValue drivingStateProperty;
	private final GeoFixListener geoFixListener;
	/**
	 * wakelock held while a resume zone check is in progress
	 */
	private WakeLock checkLock;
	/**
	 * wakelock for the period while waiting to complete the pause-to-resume interval
	 */
	private WakeLock resumeLock;
	private Schedule gpsSchedule;
	private TaskTimer resumeTimer;
	private final CircleRegion resumeCE;
	private final CellRegion checkCE;
	private final CheckCallback checkCallback;

	public ZoneMonitorTask(AcornManager host) {
		super(TaskIds.ZONE_MONITOR);
		
		this.host = host;
		
		this.geoService = new CallNotifier(getTaskId());
		// Same persisted keys as PauseResumeZoneTask: 1200000 ms (20 min) pause and 180000 ms (3
		// min) resume by default. A value of 0 or below disables that timer.
		pauseTimerProperty = new PersistedValue("pauseResumeZoneTimer", 1200000);
		resumeTimerProperty = new PersistedValue("resumeResumeZoneTimer", 180000);
		gpsFixCount = 0;
		gpsPending = false;
		checkInProgress = false;
		
		geoFixListener = new GeoFixListener(this);

		// Radius 100.0, the same bound a fix's horizontal accuracy must stay under. The centre
		// comes from moveCentre in setResumeZone.
		resumeCE = new CircleRegion("resumeCE", new GeoPosition(), 100.0F, getTaskId(), this);
		checkCE = new CellRegion("checkCE", CellIdentity.UNKNOWN, getTaskId(), this);
		
		drivingStateProperty = new PersistedValue("drivingState", SensorDefaults.DRIVING_STATE);
		
		checkCallback = new CheckCallback(this);
	}

	static void dispatchGpsFix(ZoneMonitorTask task, Schedule schedule, GpsFix fix, int seq, int count) {
		task.onGpsFix(schedule, fix, seq, count);
	}
	
	static void runCheck(ZoneMonitorTask task) {
		task.onDrivingState();
	}
	
	/**
	 * stops any pause schedule that's currently in progress
	 */
	private void cancelGpsSchedule() {
		
		if(gpsSchedule != null) {
			// Giving up on the fix leaves detection as it is. The resume interval, not the pause
			// interval, decides when handleTimer tries GPS again.
			host.removeSchedule(gpsSchedule);
			gpsSchedule = null;
		}
		gpsPending = false;
		
		// use the resume timer, if enabled
		if(resumeTimerProperty.getInt() > 0) {
			scheduleResumeTimer(resumeTimerProperty.getInt());
		}
		
	}
	
	/**
	 * called when the resume zone check completes. If the device is outside the
	 * resume zone, detection is resumed
	 */
	private void finishCheck(boolean resumePause) {

		// A result is applied only while a check started by startCheck is pending. The check lock
		// is released either way.
		if(checkInProgress) {
			checkInProgress = false;
			
			// false means the device is outside the resume zone, so detection resumes under
			// resumeLock.
			if(resumePause == false) {
				log5.info(this, "device has left resume zone, resuming CE now");
				acquireCheckLock("check resume region returned outside");
				establishZoneTimer();
			}
		}
		
		if(checkLock != null) {
			log5.info(this, "CHECK resume zone complete, relinquishing check CPU lock");
			checkLock.release();
			checkLock = null;
		}		
		
	}

	/**
	 * terminates activity used to establish or check the resume phase
	 */
	private void endResumeZone() {
		log5.info(this, "ending activities associated with the resume zone");

		
		// if a resume timer is active, cancel it
		if(resumeTimer != null) {
			TimerScheduler.getInstance().remove(resumeTimer);
			resumeTimer = null;
		}

		if(gpsSchedule != null) {
			host.removeSchedule(gpsSchedule);
			gpsSchedule = null;
		}
		
		// Both regions stop and all flags reset, so a later pause starts from a fresh GPS
		// schedule.
		resumeCE.stop();
		checkCE.stop();
		
		gpsFixCount = 0;
		gpsPending = false;
		checkInProgress = false;
		if(checkLock != null) {
			checkLock.release();
			checkLock = null;
		}
	}
	
	/**
	 * used to establish the current position when the pause timer expires
	 * or the resume zone cannot be set
	 */
	private void startGpsSchedule() {
		// gpsPending stops an expiring timer from starting a second schedule while one is running.
		if(gpsPending == false) {

			// update the WiFi service state reported to the notifier
			if(Platform.getConnectivity().isWifiEnabled() == false) {
				if(wifiOn == false) {
					geoService.notifyService(CallNotifier.ServiceType.SERVICE_WIFI, PermissionState.DENIED);
					wifiOn = true;
				}
			} else if(wifiOn == true) {
				geoService.notifyService(CallNotifier.ServiceType.SERVICE_WIFI, PermissionState.ALLOWED);
				wifiOn = false;
			}
			
			log5.info(this, "initiating GPS schedule (pauseCeGps) to establish current position");
			// flag the gpsSchedule operation as pending to prevent other timeouts from starting it
			// concurrently
			gpsPending = true;
			// suspend the resume timer while the GPS fix is acquired
			if(resumeTimer != null) {
				TimerScheduler.getInstance().remove(resumeTimer);
				resumeTimer = null;
			}
			gpsSchedule = new Schedule(0L, 10, 10000, false, "pauseCeGps", getTaskId(), geoFixListener);
			gpsSchedule.setRetryDelay(10000);
			host.addSchedule(gpsSchedule, true);
			
		}
	}
	
	/**
	 * handles GPS fixes from the pause schedule
	 */
	private void onGpsFix(Schedule schedule, GpsFix fix, int seq, int count) {
		
		if(schedule.getName().equals("pauseCeGps")) {
			
			// A null gpsSchedule means the attempt already finished, so late fixes from it are
			// dropped.
			if(gpsSchedule == null) {
				log5.info(this, "fix not used because it was received after pause attempt completed: " + seq + "/" + count + " schedule ID: " + schedule.getSerial());
				return;
			}
			
			// The count resets on every usable fix, so it reaches 3 only after three unusable
			// fixes in a row.
			if (fix.isValid() == false || fix.isAccepted() == false) {
				gpsFixCount++;
				if (gpsFixCount == 3) {
					log5.info(this, "poor GPS detected in first 3 reads of sample, will try pausing again later");
					gpsFixCount = 0;
					cancelGpsSchedule();
				}
				
			} else if (fix.getHorizontalAccuracy() < 100.0F) {
				log5.info(this, "fix had adequate accuracy to pause CE");
				gpsFixCount = 0;
				host.removeSchedule(gpsSchedule);
				gpsSchedule = null;
				setResumeZone(fix.getPosition());
				// CPU stays locked (until ENTERED GEO-FENCE)
				
			} else if(seq < count) {
				log5.info(this, "horizontal accuracy was not good enough, waiting for next fix");
				gpsFixCount = 0;
			} else {
				log5.info(this, "no fixes in sample had adequate accuracy, will try again later");
				gpsFixCount = 0;
				cancelGpsSchedule();
			}
		}
	}
	
	/**
	 * starts a check of the resume region when the check region reports an event
	 */
	private void startCheck() {
		
		if(checkInProgress == false) {
			
			// If resumeCE already reports outside, detection resumes without waiting for a STATE
			// event.
			if(resumeCE.isInside() == false) {
				acquireCheckLock("check resume region failed to initiate");
				establishZoneTimer();
				return;
			}
		
			// ensure the CPU is locked while the check is processing
			checkInProgress = true;
			// checkLock is separate from resumeLock and is held until finishCheck receives the
			// STATE result.
			if(checkLock == null) {
				log5.info(this, "CHECK resume zone started, acquiring check CPU lock");
				checkLock = Platform.acquireWakeLock(getTaskId().getName() + "_ZONE_CHECK", true);
			}
			
		} else {
			log5.warn(this, "skipping resume zone check - already in progress");
		}

	}

	/**
	 * called when the driving state changes
	 */
	private void onDrivingState() {
		
		if(TriStateFlag.fromInt(drivingStateProperty.getValue()).equals(TriStateFlag.YES)) {
			
			// if driving, end all existing activity and lock the CPU
			if(zoneResumed) {
				LibraryLoader.getLibrary().logEvent("ZoneResumedByGeoZone", new java.util.HashMap());
			}
			// Everything in progress is cleared first, so resuming cannot be undone by a pending
			// timer or fix.
			endResumeZone();
			acquireCheckLock("started driving");
			establishZoneTimer();
			
		} else {
			// driving is not enabled, begin the pause process
			startZoneSetup();
			
		}
		
	}

	/**
	 * moves the resume zone to the given position and pauses detection, or requests
	 * a new position if the zone cannot be set
	 */
	private void setResumeZone(GeoPosition target) {
		// startGpsSchedule already removed any timer, so the field is only cleared here.
		resumeTimer = null;
		zoneResumed = false;
		
		// If moveCentre fails, detection is not paused and a new position is requested.
		if(resumeCE.moveCentre(target) == false) {
			log5.warn(this, "CE resume zone monitoring failed - requesting new resume zone");
			gpsPending = false;
			startGpsSchedule();
		} else {
			log5.info(this, "pauseCE: setting resumeZone at: " + resumeCE);
			host.pauseByReason(getTaskId().getName());
		}		
	}

	/**
	 * acquires the CPU lock to ensure that driving can be re-established after pause.
	 */
	private void acquireCheckLock(String reason) {
		// Guards resumeLock, the lock releaseZoneLock frees. checkLock is handled separately.
		if(resumeLock == null) {
			log5.info(this, "resume zone acquiring lock: " + reason);
			resumeLock = Platform.acquireWakeLock(getTaskId().getName(), true);
		}
	}
	
	/**
	 * stops the regions, resumes detection and starts the resume timer, if enabled
	 */
	private void establishZoneTimer() {
		// Set here and cleared by setResumeZone. While set, a YES notification logs
		// ZoneResumedByGeoZone.
		zoneResumed = true;
		resumeCE.stop();
		checkCE.stop();
		host.resumeByReason(getTaskId().getName());
		
		if(resumeTimerProperty.getInt() > 0) {
			scheduleResumeTimer(resumeTimerProperty.getInt());
		}
	}
	
	/**
	 * used to schedule a resume timer of the specified interval
	 * @param time millisecond interval before establishing the resume zone
	 */
	private void scheduleResumeTimer(long time) {
		// Only one timer exists at a time. Pause and resume intervals share the field and the name
		// "ceResumeTimer".
		if(resumeTimer != null) {
			TimerScheduler.getInstance().remove(resumeTimer);
		}
		resumeTimer = new ZoneResumeTimer(getTaskId());
		TimerScheduler.getInstance().schedule(resumeTimer, time);
	}

	/**
	 * starts the timer to establish the resume zone
	 */
	private void startZoneSetup() {
		log5.info(this, "starting activity to set resume zone");

		if(pauseTimerProperty.getInt() > 0) {
			scheduleResumeTimer(pauseTimerProperty.getInt());
		}
	}
	
	/**
	 * releases the CPU hold that is preventing the device from pausing
	 */
	private void releaseZoneLock(String reason) {
		if(resumeLock != null) {
			log5.info(this, "resume zone relinquishing lock: " + reason);
			resumeLock.release();
			resumeLock = null;
		}
	}
	
	@Override
	protected void handleTimer(TaskTimer timer) {
		// Both name and identity must match, so a replaced timer that still fires is ignored. If
		// driving is YES at expiry, only the field is cleared.
		if(timer.getName().equals("ceResumeTimer") && timer == resumeTimer) {
			if(TriStateFlag.fromInt(drivingStateProperty.getValue()) != TriStateFlag.YES) {
				log5.info(this, "establishing resume zone on pause timer expiration and still not driving");
				startGpsSchedule();
			} 
			resumeTimer = null;
		}
	}
	
	@Override
	public boolean isOpen() {
		if(super.isOpen() == false) {
			return false;
		}
		
		// lock the CPU immediately to ensure subsequent timers will be serviced on
		// the processor and ensure the detection service is not paused
		acquireCheckLock("resume task opened");
		host.registerReason(getTaskId().getName());
		
		log5.info(
			this, 
			"Initial timers, using a pause time of " + pauseTimerProperty.getInt()/1000 + 
			"s and resume time of " + resumeTimerProperty.getInt()/1000 + "s"
		);
	
		// The task starts resumed and under resumeLock. Pausing begins only after a timer expires
		// while not driving.
		establishZoneTimer();
		
		drivingStateProperty.subscribe(getTaskId(), checkCallback);
		
        RegionRequests requests = new RegionRequests(getTaskId());
        requests.stopRanging("resumeCE_0");
        requests.stopRanging("resumeCE_1");
        requests.stopRanging("resumeCE_2");
	
		return true;
	}

	@Override
	public boolean close(boolean forceClose) {
		if(super.close(forceClose) == false) {
			return false;
		}
		
		endResumeZone();
		drivingStateProperty.unsubscribe();
		
		host.removeReason(getTaskId().getName());
		
		// relinquish the lock
		releaseZoneLock("resume task closed");

		// release the check lock
		if(checkLock != null) {
			checkLock.release();
			checkLock = null;
		}
		
		return true;
	}
	
	@Override
	public void onRegionEvent(String id, RegionEvent event) {
		
		if(id.equals("resumeCE")) {
			if(event.getType() == RegionEvent.EXITED) {
				// movement outside of the resume region
				if(gpsPending) {
					// exit detected while the GPS schedule is pending
					log5.info(this, "EXIT event on establishing resume zone, try again in " + resumeTimerProperty.getValue() + "ms");
					gpsPending = false;
				}
				acquireCheckLock("exited resume region");
				establishZoneTimer();
			} else if(event.getType() == RegionEvent.ENTERED) {
				// Only the first ENTERED after a fix completes the pause. resumeLock is released
				// then, and detection stays paused.
				if(gpsPending) {
					log5.info(this, "first ENTER event, resume zone established");
					gpsPending = false;
					// pause completed successfully
					releaseZoneLock("entered resume region");
					
					
				} else {
					log5.warn(this, "unexpectedly entered the CE resume zone");
				}
			} else if(event.getType() == RegionEvent.STATE) {
				// the region check completed
				finishCheck(event.isActive());
					
			} else if(event.getType() == RegionEvent.STATE_FAILED) {
				// the region check failed, stay paused
				finishCheck(true);
			}
		} else if(id.equals("checkCE")) {
			// Any event on checkCE starts a check of resumeCE.
			startCheck();
		}
		
	}
	
	/**
	 * responder to resume timer expiration
	 */
	private static class ZoneResumeTimer extends TaskTimer {

		ZoneResumeTimer(TaskId task) {
			super("ceResumeTimer", task);
		}
		
	}

	/**
	 * handles driving state change notifications
	 */
	private static class CheckCallback extends RegistryListener {

		ZoneMonitorTask task;
		
		CheckCallback(ZoneMonitorTask task) {
			this.task = task;
		}
		
		@Override
		public boolean onValueChanged() {
			onNotify();
			return true;
		}

		@Override
		public void onNotify() {
			ZoneMonitorTask.runCheck(task);
		}
		
	}
	
	/**
	 * passes GPS fixes from the schedule to the task
	 */
	private static class GeoFixListener implements SampleListener {

		ZoneMonitorTask task;
		
		GeoFixListener(ZoneMonitorTask task) {
			this.task = task;
		}
		
		@Override
		public void onSensorData(SensorData data, int seq, int count) {
			ZoneMonitorTask.dispatchGpsFix(task, data.getSchedule(), (GpsFix)data, seq, count);
		}
		
	}
	
}
