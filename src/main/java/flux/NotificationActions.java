package flux;

/**
 * Told by the activity moving service when the vehicle starts or stops moving and when its
 * monitoring pauses or resumes.
 */
public interface NotificationActions {
    void notifyMoving();

    void notifyNotMoving();

    void notifyPaused();

    void notifyResumed();
}
