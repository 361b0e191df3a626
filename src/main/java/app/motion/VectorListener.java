package app.motion;

/**
 * Listener contract for timed vector events.
 */
public interface VectorListener {
    /**
     * MotionService implements this and fans each event out to its vector subscriptions.
     */
    void onVector(VectorEvent event);
}
