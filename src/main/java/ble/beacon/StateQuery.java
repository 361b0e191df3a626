/*
 * Wraps requests to the task registered under TaskId.BSAFE: each method builds one
 * BleBeaconManager message and dispatches it through the shared EventDispatcher, naming the task
 * given at construction as sender. Every method returns the dispatch call's boolean directly;
 * nothing in this class reads a state back, whatever the method names suggest.
 */
package ble.beacon;

import app.task.EventDispatcher;
import app.task.TaskId;

/**
 * forwards requests to the BLE beacon task
 */
public class StateQuery {

	/**
	 * Sender identity passed with every dispatch.
	 */
	private TaskId task;
	private EventDispatcher taskManager;
	
	public StateQuery(TaskId task) {
		this.task = task;
		// Looked up once, so all queries go through this same dispatcher instance.
		taskManager = EventDispatcher.getInstance();
	}
	
	public boolean isDriving() {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.BasUpdateMessage(), task);
	}

	public boolean isStopped() {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.ScanRequestMessage(), task);
	}
	
	public boolean isParked() {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.SyncRequestMessage(), task);
	}
	
	public boolean isIdle() {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.ForceResetMessage(), task);
	}
	
	/**
	 * The level is forwarded unchanged in the message, with no range check here.
	 */
	public boolean isAtLevel(int level) {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.FactoryCheckMessage(level), task);
	}
	
	public boolean hasWindow(int window) {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.StatusRequestMessage(window), task);
	}
	
	public boolean isReady() {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.ResetMessage(), task);
	}
	
	/**
	 * The three flags go into the message constructor in the same order.
	 */
	public boolean checkFlags(boolean flagA, boolean flagB, boolean flagC) {
		return taskManager.dispatch(
			TaskId.BSAFE,
			new BleBeaconManager.PowerStateMessage(flagA, flagB, flagC),
			task
		);
	}
	
	/**
	 * The name is passed as given; this class does no null or empty check.
	 */
	public boolean isNamed(String name) {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.SendStringMessage(name), task);
	}
	
	public boolean hasTag(String tag) {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.SendAltStringMessage(tag), task);
	}
	
	public boolean isEnabled() {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.RescanMessage(), task);
	}
	
	public boolean isAbove(int level) {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.ConnectionStateMessage(level), task);
	}
	
	public boolean isPaused() {
		return taskManager.dispatch(TaskId.BSAFE, new BleBeaconManager.ClearFlagMessage(), task);
	}
	
}
