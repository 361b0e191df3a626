package acorn.core;

/** Starts, stops, pauses and resumes one engine task and tells its state. */
public interface StateHandler {
    boolean isRunning();

    boolean isPaused();

    void start();

    void stop();

    void pause();

    void resume();
}
