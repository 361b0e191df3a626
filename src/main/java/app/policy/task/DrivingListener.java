package app.policy.task;

/**
 * An observer to receive information about changes to driving state.
 */
public interface DrivingListener {
    /**
     * Callback invoked when motion stops while the driving state is set.
     */
    void onDrivingStarted();

    /**
     * Callback invoked when motion resumes while the hang timer runs.
     */
    void onDrivingStopped();

    /**
     * Callback invoked when the driving tracking state is applied.
     */
    void onStateApplied();

    /**
     * Callback invoked when this listener is registered.
     */
    void onRegistered();

    /**
     * Callback invoked when a new journey id and driving state are set.
     */
    void onJourneyEnded();
}
