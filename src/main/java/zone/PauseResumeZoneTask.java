package zone;

import config.Constants;
import config.TaskIds;
import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import app.defect.AppLogger;
import app.messages.TriStateFlag;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import sensors.SensorDefaults;
import app.store.EventSource;
import store.WakeLock;
import app.task.ManagedTask;
import app.task.TaskId;
import app.task.TaskTimer;
import app.timer.TimerScheduler;
import sensor.ClosingSensorData;
import sensor.SampleListener;
import sensor.Schedule;
import sensor.SensorData;

/**
 * manages pause and resume of driving detection using the significant motion sensor.
 * 
 * If the device is not driving, a timer based on the pause time establishes the resume zone,
 * which pauses detection until significant motion is reported.
 * 
 * If the device is driving or significant motion is reported, detection is resumed and another
 * timer based on the resume time is started.
 */
public class PauseResumeZoneTask extends ManagedTask implements SampleListener {

	/**
	 * Set by startResumeTimer and cleared by establishResumeZone. While set, a YES notification
	 * logs ZoneResumedByMovement.
	 */
	private boolean zoneEstablished = false;
	
	private final AppLogger log4 = new AppLogger(Constants.LOG_TAG);
	
	private final AcornManager host;
	/**
	 * significant motion sensor source
	 */
	EventSource zoneLock;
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
	/**
	 * Called on drivingState changes once isOpen subscribes it.
	 */
	private final ResumeZoneCallback resumeCallback;
	private WakeLock wakeLock;
	private TaskTimer resumeTimer;
	private Schedule sensorSchedule;

	public PauseResumeZoneTask(AcornManager host) {
		super(TaskIds.PAUSE_RESUME);
		
		this.host = host;
		
		// Defaults are 1200000 ms (20 min) for pause and 180000 ms (3 min) for resume. A value of
		// 0 or below disables that timer. The same keys are read by ZoneMonitorTask.
		pauseTimerProperty = new PersistedValue("pauseResumeZoneTimer", 1200000);
		resumeTimerProperty = new PersistedValue("resumeResumeZoneTimer", 180000);
		drivingStateProperty = new PersistedValue("drivingState", SensorDefaults.DRIVING_STATE);
		
		resumeCallback = new ResumeZoneCallback(this);
	}
	
	static void runResumeCheck(PauseResumeZoneTask task) {
		task.onDrivingChecked();
	}
	
	/**
	 * terminates activity used to establish or check the resume phase
	 */
	private void cancelResumeTimer() {
		log4.info(this, "ending activities associated with the resume zone");
		
		// if a resume timer is active, cancel it
		if(resumeTimer != null) {
			TimerScheduler.getInstance().remove(resumeTimer);
			resumeTimer = null;
		}
	}
	
	/**
	 * called in response to the PersistedValue notification based on whether driving
	 * detection is enabled.
	 */
	private void onDrivingChecked() {
		if(TriStateFlag.fromInt(drivingStateProperty.getValue()).equals(TriStateFlag.YES)) {
			// if driving, end all existing activity and lock the CPU
			if(zoneEstablished) {
				LibraryLoader.getLibrary().logEvent("ZoneResumedByMovement", new java.util.HashMap());
			}
			// The timer is cancelled before the lock is taken and detection resumed, so only the
			// fresh resume timer remains.
			cancelResumeTimer();
			acquireZoneLock("started driving");
			
			startResumeTimer();
			
		} else {
			// driving is not enabled, begin the pause process
			startZoneSetup();
		}
	}
	
	/**
	 * establishes the resume zone: registers for significant motion, pauses detection
	 * and releases the CPU lock
	 */
	private void establishResumeZone() {
		// Called from handleTimer for the timer that just fired, so there is nothing to remove
		// from the scheduler.
		resumeTimer = null;
		zoneEstablished = false;
		// replace any previous significant motion registration
		if(sensorSchedule != null) {
			log4.warn(this, "pauseCE: the sensor schedule was not null");	
			// The previous registration is handed to onEvent before a new one is accepted, so only
			// one schedule stays with the sensor source.
			zoneLock.onEvent(sensorSchedule);
		}
		sensorSchedule = new Schedule("significantMotionEvent", getTaskId(), this);
		zoneLock.accepts(sensorSchedule);
		// Detection is paused before the lock is dropped, so the device is never unlocked while
		// detection is still resumed.
		host.pauseByReason(getTaskId().getName());
		
		releaseZoneLock("entered resume region");		

	}

	/**
	 * acquires the CPU lock to ensure that driving can be re-established after pause.
	 */
	private void acquireZoneLock(String reason) {
		// Idempotent. A held lock is kept and not acquired twice.
		if(wakeLock == null) {
			log4.info(this, "resume zone acquiring lock: " + reason);
			wakeLock = Platform.acquireWakeLock(getTaskId().getName(), true);
		}
	}
	
	/**
	 * resumes detection and starts the resume timer, if enabled
	 */
	private void startResumeTimer() {
		zoneEstablished = true;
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
		resumeTimer = new ResumeZoneTimer(getTaskId());
		TimerScheduler.getInstance().schedule(resumeTimer, time);
	}

	/**
	 * starts the timer to establish the resume zone
	 */
	private void startZoneSetup() {
		log4.info(this, "starting activity to set resume zone");

		if(pauseTimerProperty.getInt() > 0) {
			scheduleResumeTimer(pauseTimerProperty.getInt());
		}
	}
	
	/**
	 * releases the CPU hold that is preventing the device from pausing
	 */
	private void releaseZoneLock(String reason) {
		if(wakeLock != null) {
			log4.info(this, "resume zone relinquishing lock: " + reason);
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	@Override
	protected void handleTimer(TaskTimer timer) {
		// Both name and identity must match, so a replaced timer that still fires is ignored. If
		// driving is YES at expiry, only the field is cleared.
		if(timer.getName().equals("ceResumeTimer") && timer == resumeTimer) {
			if(TriStateFlag.fromInt(drivingStateProperty.getValue()) != TriStateFlag.YES) {
				log4.info(this, "establishing resume zone on pause timer expiration and still not driving");
				establishResumeZone();
			} 
			resumeTimer = null;
		}
	}
	
	@Override
	public boolean isOpen() {
		if(super.isOpen() == false) {
			return false;
		}
		
		// Fetched before anything can use zoneLock. close sets it back to null.
		zoneLock = Platform.getSensorSource("significantMotionSensor");
		
		// lock the CPU immediately to ensure subsequent timers will be serviced on
		// the processor and ensure the detection service is not paused
		acquireZoneLock("resume task opened");
		host.registerReason(getTaskId().getName());
		
		log4.info(
			this, 
			"Initial timers, using a pause time of " + pauseTimerProperty.getInt()/1000 + 
			"s and resume time of " + resumeTimerProperty.getInt()/1000 + "s"
		);
	
		// The task starts in the resumed state. If the first timer expires while not driving, the
		// zone is established.
		startResumeTimer();
		
		drivingStateProperty.subscribe(getTaskId(), resumeCallback);

		return true;
	}

	@Override
	public boolean close(boolean forceClose) {
		if(super.close(forceClose) == false) {
			return false;
		}
		
		// The field is cleared before the schedule is handed back, so no other path hands it back
		// again.
		Schedule schedule = sensorSchedule;
		sensorSchedule = null;
		if(schedule != null) {
			zoneLock.onEvent(schedule);
		}
		zoneLock = null;
		
		cancelResumeTimer();
		drivingStateProperty.unsubscribe();
		
		host.removeReason(getTaskId().getName());
		
		// relinquish the lock
		releaseZoneLock("resume task closed");
			
		return true;
	}
	
	
	@Override
	public void onSensorData(SensorData data, int seq, int count) {
		ClosingSensorData event = (ClosingSensorData)data;
		// The schedule has delivered its event. Clearing it stops establishResumeZone from handing
		// it back.
		sensorSchedule = null;
		// any sensor event received is interpreted as movement. 
				// Lock the CPU during the next pause cycle	
		acquireZoneLock("exited resume region");
		startResumeTimer();
		// Closed only after the lock is held and detection is resumed.
		event.close();
	}

	
	/**
	 * responder to resume timer expiration
	 */
	private static class ResumeZoneTimer extends TaskTimer {

		ResumeZoneTimer(TaskId task) {
			super("ceResumeTimer", task);
		}
		
	}

	/**
	 * handles driving state change notifications
	 */
	private static class ResumeZoneCallback extends RegistryListener {

		PauseResumeZoneTask task;
		
		ResumeZoneCallback(PauseResumeZoneTask task) {
			this.task = task;
		}
		
		@Override
		public boolean onValueChanged() {
			onNotify();
			return true;
		}

		@Override
		public void onNotify() {
			PauseResumeZoneTask.runResumeCheck(task);
		}
		
	}
	
}
