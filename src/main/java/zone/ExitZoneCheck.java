package zone;

import config.TaskIds;
import app.sensors.SensorHub;
import app.task.EventDispatcher;
import app.task.TaskId;

/**
 * class that may be used by an alarm call to keep the service active long enough for the Exit Zone task
 * to check driving. The message carries a wakelock that the Exit Zone task releases once it has
 * handled the check
 */
public class ExitZoneCheck {

	/**
	 * a reference to the task making the call
	 */
	private TaskId host;
	
	public ExitZoneCheck(TaskId task) {
		this.host = task;
	}
	
	/**
	 * Method to initiate a quick driving state check for the Exit Zone Task. This method should be
	 * called by the service executing in response to an alarm
	 * @return true if the check call was dispatched
	 */
	public boolean checkExit() {
		
		// lookup the Sensor Hub service
		EventDispatcher manager = SensorHub.getInstance().getServiceRegistry();
		// A null registry means the hub is not running. No message and no wake lock are created
		// then.
		if(manager != null) {

			// send a driving check request to the exit zone task
			ExternalDrivingZoneTask.ExitZoneMessage message = new ExternalDrivingZoneTask.ExitZoneMessage();
			boolean dispatched = manager.dispatch(TaskIds.EXIT_ZONE, message, host);
			// No task will receive the message, so its wake lock must be released here. On success
			// the Exit Zone task releases it.
			if(dispatched == false) {
				message.wakeLock.release();
			}
			return dispatched;
			
		}
		
		// the sensor hub is not running
		return false;
	}
	
}
