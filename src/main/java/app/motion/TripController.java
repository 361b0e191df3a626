/*
 * Posts reset, trip start and trip stop requests to the ACCEL task, naming this controller's
 * target task as the source. For a start, the target also becomes the task that receives vehicle
 * state messages.
 */
package app.motion;

import app.task.EventDispatcher;
import app.task.TaskId;

/**
 * Caller-facing control handle for the trip lifecycle. Sends messages to
 * {@code TaskId.ACCEL} on behalf of a target task.
 */
public class TripController {
    private final TaskId target;

    public TripController(final TaskId target) {
        this.target = target;
    }

    public void reset() {
        EventDispatcher.getInstance().post(TaskId.ACCEL, new MotionService.ResetMessage(),
                this.target);
    }

    /**
     * calibrate is passed as startsTrip, so true makes the listener the active, raw-logged trip
     * listener.
     */
    public void startTrip(final int frequency, final boolean calibrate, final String tripId,
            final VehicleStateListener listener) {
        EventDispatcher.getInstance().post(TaskId.ACCEL,
                new MotionService.StartTripMessage(frequency, calibrate, tripId, this.target,
                        listener),
                this.target);
    }

    public void stopTrip(final VehicleStateListener listener) {
        EventDispatcher.getInstance().post(TaskId.ACCEL,
                new MotionService.StopTripMessage(listener), this.target);
    }
}
