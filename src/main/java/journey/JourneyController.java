package journey;

import app.policy.task.DrivingTrackingTask;
import app.task.EventDispatcher;
import app.task.TaskId;
import config.TaskIds;

/**
 * Starts and ends a journey from outside the drive detection, through the driving tracking task's
 * own resume and trip end.
 */
public class JourneyController {

    /**
     * Opens a new journey unless one is running; with resumeRequested the journey ends by itself
     * when no motion follows.
     */
    public void start(boolean resumeRequested) {
        EventDispatcher.getInstance().post(TaskIds.DRIVING_TRACKING,
                new DrivingTrackingTask.ResumeMessage(resumeRequested), TaskId.ANON);
    }

    public void stop() {
        EventDispatcher.getInstance().post(TaskIds.DRIVING_TRACKING,
                new DrivingTrackingTask.TripEndMessage(), TaskId.ANON);
    }
}
