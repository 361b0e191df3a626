package sensor;

import app.store.EventSource;

import app.task.TaskId;

/**
 * Implementation of the EventSource interface that simulates a sensor which
 * always succeeds.
 */
public class NullDevice implements EventSource {

    /**
     * Set by setName and cleared again by resume
     */
    private boolean started = false;

    /**
     * Creates a null device
     */
    public NullDevice() {
    }

    /**
     * @see EventSource#createRequest
     */
    @Override
    public SensorData createRequest(Schedule schedule, int sampleSize) {
        // Every call returns a new valid value and ignores sampleSize. SensorThread passes the
        // schedule's mode as that argument.
        return new SensorValue(schedule);
    }

    /**
     * @see EventSource#setName
     */
    @Override
    public void setName(String name) {
        // SensorThread opens the device through setName. A second call before resume has no
        // effect.
        if (started) {
            return;
        }
        started = true;
    }

    /**
     * @see EventSource#accepts
     */
    @Override
    public boolean accepts(Schedule schedule) {
        return false;
    }

    /**
     * @see EventSource#getName
     */
    @Override
    public String getName() {
        return "NullSensor";
    }

    /**
     * @see EventSource#getState
     */
    @Override
    public TaskId getState() {
        return TaskId.NULLDRIVER;
    }

    /**
     * @see EventSource#pause
     */
    @Override
    public void pause() {
    }

    /**
     * @see EventSource#resume
     */
    @Override
    public void resume() {
        // Counterpart of setName, used by SensorThread to close the device. It is ignored when not
        // started.
        if (!started) {
            return;
        }
        started = false;
    }

    /**
     * @see EventSource#start2
     */
    @Override
    public void start() {
    }

    /**
     * @see EventSource#stop
     */
    @Override
    public void stop() {
    }
}
