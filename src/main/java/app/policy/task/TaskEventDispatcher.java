/*
 * Sends requests to the driving tracking task through the sensor hub's service registry, using the
 * stored task id as sender, and adds or removes driving listeners on that task. The send methods
 * return false when no registry is available, otherwise whatever EventDispatcher.send returns.
 */
package app.policy.task;

import app.sensors.SensorHub;
import app.task.EventDispatcher;
import app.task.TaskId;

import config.TaskIds;

public class TaskEventDispatcher {

    private TaskId taskHandle;

    public TaskEventDispatcher(TaskId task) {
        taskHandle = task;
    }

    public boolean sendFlag(boolean flag) {

        EventDispatcher dispatcher = SensorHub.getInstance().getServiceRegistry();

        if (dispatcher != null) {

            DrivingTrackingTask.ResumeMessage trackingRequest = new DrivingTrackingTask.ResumeMessage(flag);

            return dispatcher.send(TaskIds.DRIVING_TRACKING, trackingRequest, taskHandle);
        }
        return false;
    }

    public boolean sendRequest() {

        EventDispatcher dispatcher = SensorHub.getInstance().getServiceRegistry();

        if (dispatcher != null) {
            DrivingTrackingTask.TripEndMessage tripStartRequest = new DrivingTrackingTask.TripEndMessage();
            return dispatcher.send(TaskIds.DRIVING_TRACKING, tripStartRequest, taskHandle);
        }
        return false;
    }

    /**
     * notifyStart removes the listener from the tracking task and notifyStop adds it; either does
     * nothing when that task is not found.
     */
    void notifyStart(DrivingListener listener) {

        DrivingTrackingTask task = (DrivingTrackingTask) SensorHub.getInstance().getServiceRegistry().getTask(TaskIds.DRIVING_TRACKING);
        if (task != null) {
            task.removeListener(listener);
        }
    }

    void notifyStop(DrivingListener listener) {

        DrivingTrackingTask task = (DrivingTrackingTask) SensorHub.getInstance().getServiceRegistry().getTask(TaskIds.DRIVING_TRACKING);
        if (task != null) {
            task.addListener(listener);
        }
    }
}
