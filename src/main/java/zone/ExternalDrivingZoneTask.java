/*
 * Keeps driving detection resumed while the persisted drivingState reads YES and pauses it
 * otherwise, holding a wake lock only while resumed. isOpen registers this task's name as a reason
 * (and as an admin when notifyEnabled), starts flux if already driving, then subscribes to
 * drivingState. Each change notification reaches stopFlux, which either starts flux or pauses and
 * releases the lock. close undoes these steps, and ExitZoneMessage carries its own wake lock that
 * handleUnknownMessage releases.
 */
package zone;

import config.Constants;
import config.TaskIds;
import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import app.defect.AppLogger;
import app.policy.task.TaskEventDispatcher;
import flux.FluxDefaults;
import app.messages.TriStateFlag;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import sensors.SensorDefaults;
import store.WakeLock;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;

public class ExternalDrivingZoneTask extends ManagedTask {

	/**
	 * Non-null exactly while startFlux has resumed detection and no later pause or close has
	 * released it.
	 */
	private WakeLock fluxLock;
	
	private AppLogger log3 = new AppLogger(Constants.LOG_TAG);
	
	private final AcornManager host;
	/**
	 * When true, every reason pause or resume is mirrored by an admin one, and isOpen and close
	 * add and remove the admin entry.
	 */
	private boolean notifyEnabled;
	
	private final PersistedValue fluxContextProperty;
	private final PersistedValue drivingStateProperty;
	private ExitZoneTimerCallback exitCallback;
	private final TaskEventDispatcher timerListener;
	
	public ExternalDrivingZoneTask(AcornManager host, boolean notify) {
		super(TaskIds.EXIT_ZONE);
		
		this.host = host;
		this.notifyEnabled = notify;
		
		fluxContextProperty = new PersistedValue("fluxContext", FluxDefaults.CONTEXT);
		drivingStateProperty = new PersistedValue("drivingState", SensorDefaults.DRIVING_STATE);
		exitCallback = new ExitZoneTimerCallback(this);
		
		timerListener = new TaskEventDispatcher(getTaskId());
	}
	
	/**
	 * driving state notification: starts or stops the flux service
	 */
	static void runExitTimer(ExternalDrivingZoneTask task) {
		// stopFlux chooses between starting and stopping from the current drivingState.
		task.stopFlux();
	}
	
	/**
	 * Starts the flux service if driving is enabled, otherwise pauses detection
	 * for this task and releases the flux lock.
	 */
	private void stopFlux() {
		// Read fresh on each notification, so the stored value decides, not any value carried by
		// the event.
		TriStateFlag drivingState = TriStateFlag.fromInt(drivingStateProperty.getValue());

		// if driving is enabled, ensure the flux service is started
		if(drivingState.equals(TriStateFlag.YES)) {
			startFlux();
		} else {
			// Any value other than YES takes this pause branch.
			host.pauseByReason(getTaskId().getName());
			if(notifyEnabled) {
				host.pauseByAdmin(getTaskId().getName());
			}
			
			if(fluxLock != null) {
				fluxLock.release();
				fluxLock = null;
			}
		}

	}
	
	/**
	 * Starts the flux service: acquires the flux lock and resumes detection
	 * for this task.
	 */
	private void startFlux() {
		// Guard keeps repeated YES notifications from taking a second wake lock or repeating the
		// resume calls.
		if(fluxLock == null) {
			fluxLock = Platform.acquireWakeLock(getTaskId().getName(), true);
			host.resumeByReason(getTaskId().getName());
			if(notifyEnabled) {
				host.resumeByAdmin(getTaskId().getName());
			}
		}
	}

	@Override
	protected void handleUnknownMessage(TaskId sender, Message2 message) {
		// The message's lock is released whatever the driving state, ending the hold taken when
		// ExitZoneCheck built it.
		if(message instanceof ExitZoneMessage) {
			// Only an explicit NO skips the request; YES and any other value send it.
			if(drivingStateProperty.getInt() != TriStateFlag.NO.getValue()) {
				timerListener.sendRequest();
			}
			((ExitZoneMessage)message).wakeLock.release();
		} else {
			log3.warn(this, "Unrecognized message: source task = " + sender.getName() + " message type = " + message.getClass().getName());
		}
	}

	@Override
	public boolean isOpen() {
		if(super.isOpen() == false) {
			return false;
		}
		
		if(notifyEnabled) {
			host.registerAdmin(getTaskId().getName());
		}

		host.registerReason(getTaskId().getName());
		
		// check to see if the flux service needs to be started or not
		TriStateFlag drivingState = TriStateFlag.fromInt(drivingStateProperty.getValue());
		// A non-YES state at open leaves detection unpaused until the first notification arrives.
		if(drivingState.equals(TriStateFlag.YES)) {
			startFlux();
		}
		// Subscribed after the startup check, so later changes reach stopFlux through
		// exitCallback.
		drivingStateProperty.subscribe(getTaskId(), exitCallback);
		
		return true;
	}

	@Override
	public boolean close(boolean forceClose) {
		if(super.close(forceClose) == false) {
			return false;
		}
		
		// Unsubscribed before the lock is released below, so later notifications no longer reach
		// stopFlux.
		drivingStateProperty.unsubscribe();
		
		if(notifyEnabled) {
			host.removeAdmin(getTaskId().getName());
		}
		host.removeReason(getTaskId().getName());
		if(fluxLock != null) {
			fluxLock.release();
			fluxLock = null;
		}
		
		return true;
	}

	static class ExitZoneMessage extends Message2 {
		WakeLock wakeLock;
		
		ExitZoneMessage() {
			// Acquired in the constructor, so every message created holds a lock that must be
			// released by sender or receiver.
			wakeLock = Platform.acquireWakeLock("external-driving-zone-exit", true);
		}
	}
	
	
	/**
	 * Forwards each drivingState notification to runExitTimer for the task it was given.
	 */
	class ExitZoneTimerCallback extends RegistryListener {

		ExternalDrivingZoneTask task;
		
		ExitZoneTimerCallback(ExternalDrivingZoneTask task) {
			this.task = task;
		}
		
		@Override
		public void onNotify() {
			ExternalDrivingZoneTask.runExitTimer(task);
		}
		
	}
	
	
}
