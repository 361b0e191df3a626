package zone;

import config.Constants;
import config.TaskIds;
import acorn.core.AcornManager;
import app.defect.AppLogger;
import app.registry.PersistedValue;
import store.WakeLock;
import app.task.EventDispatcher;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.task.TaskListener;
import ble.beacon.BleBeaconManager;
import ble.beacon.ConnectionListener;
import ble.beacon.RgbPacker;

/**
 * manages pause and resume of driving detection based on events from the bSafe BLE task.
 */
public class BSafeConnectionTask extends ManagedTask implements ConnectionListener {

	private final AppLogger log6 = new AppLogger(Constants.LOG_TAG);

	/**
	 * Non-null exactly between onFound and onQuit, and used as the connected flag.
	 */
	private WakeLock bSafeLock;

	private final AcornManager host;

	private final PersistedValue connectionStatusProperty;
	private final BSafeTaskListener taskListener;

	public BSafeConnectionTask(AcornManager host) {
		super(TaskIds.BSAFE_CONNECTION);

		this.host = host;

		// Only bit 0 of this value is tested, in isOpen and close.
		connectionStatusProperty = new PersistedValue("bSafeBleServiceConnactionStatus", 0);

		taskListener = new BSafeTaskListener();
	}
	
	/**
	 * Called through BSafeTaskListener when the BSAFE task starts. The null guard in attachBSafe
	 * covers a missing task.
	 */
	static void notifyBSafe(BSafeConnectionTask task, BleBeaconManager manager) {
		task.attachBSafe(manager);
	}

	/**
	 * called when the bSafe task starts
	 */
	private void attachBSafe(BleBeaconManager beaconManager) {
		if(beaconManager != null) {
			beaconManager.addListener(this);
		}
	}
	
	/**
	 * pauses driving detection for this task
	 */
	private void unlockConnection() {
		host.pauseByReason(getTaskId().getName());
	}
	
	/**
	 * resumes driving detection for this task
	 */
	private void lockConnection() {
		host.resumeByReason(getTaskId().getName());
	}
	
	@Override
	public void onAddressChanged(String address) {
	}
	
	@Override
	protected void handleUnknownMessage(TaskId sender, Message2 message) {
		log6.warn(this, "Unrecognized message: source task = " + sender.getName() + " message type = " + message.getClass().getName());
	}

	@Override
	public void onFound(String deviceAddress) {
		// Repeated onFound calls neither take a second lock nor resume a second time.
		if(bSafeLock == null) {
			
			bSafeLock = Platform.acquireWakeLock(getTaskId().getName(), true);
		
			lockConnection();
		}
	}

	@Override
	public void onQuit(String deviceAddress) {
		// Acts only after a matching onFound. Detection is paused before the lock is dropped.
		if(bSafeLock != null) {

			unlockConnection();
			
			bSafeLock.release();
			bSafeLock = null;
		}
	}
	
	@Override
	public void onSample(long timeToReachCriticalTemp, int emptySetSize, int duplicates) {
	}

	@Override
	public boolean isOpen() {
		if(super.isOpen() == false) {
			return false;
		}

		host.registerReason(getTaskId().getName());
		// With bit 0 set, detection for this name is paused from the start.
		if ((connectionStatusProperty.getInt() & 1) == 1) {
			unlockConnection();
		}
		/**
		 * the bSafe task may already be running, so query it directly
		 */
		BleBeaconManager manager = (BleBeaconManager) EventDispatcher.getInstance().find(TaskId.BSAFE);
		// Attaches at once if the task is already running. The registration below covers a later
		// start.
		if(manager != null) {
			manager.addListener(this);
		}
		/**
		 * if the task starts later, the task manager will notify the Task
		 * by calling the task listener
		 */
		EventDispatcher.getInstance().register(TaskId.BSAFE, taskListener);
		
		return true;
	}

	@Override
	public boolean close(boolean forceClose) {
		if(super.close(forceClose) == false) {
			return false;
		}
		
		// Mirrors isOpen: the pause applied there for bit 0 is lifted before the name is removed.
		if ((connectionStatusProperty.getInt() & 1) == 1) {
			lockConnection();
		}
		host.removeReason(getTaskId().getName());

		// relinquish the lock
		if(bSafeLock != null) {
			bSafeLock.release();
			bSafeLock = null;
		}
		
		/**
		 * detach from the bSafe task and stop listening for its start
		 */
		BleBeaconManager manager = (BleBeaconManager) EventDispatcher.getInstance().find(TaskId.BSAFE);
		if(manager != null) {
			manager.removeListener(this);
		}
		EventDispatcher.getInstance().unregister(TaskId.BSAFE, taskListener);
		
		return true;
	}

	@Override
	public void onReady() {
		log6.info(this, "bSafe Task ready, known devices registered for connection");
	}
	
	@Override
	public void onTimeout(String deviceAddressw, long time) {
		// pack(2, 0, 0) is 131072, so only times below 131072 resume detection, both by admin and
		// by reason.
		if (time < RgbPacker.pack(2, 0, 0)) {
			host.resumeByAdmin(getTaskId().getName());
			host.resumeByReason(getTaskId().getName());
		}
	}
	
	@Override
	public void onRemoved(String deviceAddress) {
	}
	
	private class BSafeTaskListener implements TaskListener {

		@Override
		public void onStart(ManagedTask task) {
			// Registered only for TaskId.BSAFE, so the task passed here is cast to
			// BleBeaconManager.
			BSafeConnectionTask.notifyBSafe(BSafeConnectionTask.this, (BleBeaconManager)task);
		}

		@Override
		public void onStop() {
		}
		
	}
	
}
