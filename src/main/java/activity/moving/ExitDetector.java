package activity.moving;

/**
 * Interface for detecting why the previous app process exited.
 */
public interface ExitDetector {

    /**
     * Initializes the detector.
     */
    void initialize();

    /**
     * Starts the detector.
     */
    void startDetector();

    /**
     * Records the reason for the app stop.
     * @param reason    The expected reason for the app stop.
     */
    void recordExitReason(ExitReason reason);

    /**
     * Stops the detector.
     */
    void stopDetector();

    /**
     * Called by {@link AppRunTracker} to retrieve the last exit information.
     *
     * @return  Information about the previous process exit.
     */
    AppRunTracker.ExitRecord getExitInfo();

}
