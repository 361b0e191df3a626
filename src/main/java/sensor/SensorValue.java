package sensor;

import app.timer.Clock;

/**
 * Implementation of the SensorData interface used by the null device driver.
 *
 */
public class SensorValue implements SensorData {

    private final Schedule schedule;

    /** Time when this value was aquired */
    private final long timestamp;

    /**
     * Valid flag
     */
    private boolean valid;

    /**
     * Active flag.
     */
    private boolean active;

    /**
     * Constructs a null device driver sensor value
     */
    SensorValue(Schedule schedule) {
        this.schedule = schedule;
        // Uses the monotonic clock, unlike ClosingSensorData, which uses wall-clock time.
        this.timestamp = Clock.getMonotonicTime();
        // Nothing else in this class changes valid, so every value built here reports valid.
        this.valid = true;
        this.active = true;
    }

    /**
     * @see SensorData#getSchedule
     */
    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * @see #isValid
     */
    @Override
    public boolean isValid() {
        return valid;
    }

}
