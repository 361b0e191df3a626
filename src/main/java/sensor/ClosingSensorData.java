package sensor;

import store.WakeLock;
import app.timer.Clock;

/**
 * Implementation of the SensorData interface that releases its resource
 * handle when it goes out of scope.
 */
public class ClosingSensorData implements SensorData {

    /**
     * Schedule for the data
     */
    private final Schedule schedule;

    /**
     * Time when this value was aquired
     */
    private final long timestamp;

    /**
     * Resource handle
     */
    private WakeLock sensor;

    /**
     * Constructs a closing sensor value
     */
    public ClosingSensorData(Schedule schedule, WakeLock sensor) {
        this.schedule = schedule;
        // Wall-clock time, unlike SensorValue's monotonic timestamp.
        this.timestamp = Clock.getWallClock();
        this.sensor = sensor;
    }

    /**
     * @see SensorData#getSchedule
     */
    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * Close the resource.
     */
    public void close() {
        // Nulling the handle makes close idempotent, so an explicit close followed by finalization
        // releases the handle only once.
        if (sensor != null) {
            sensor.release();
            sensor = null;
        }
    }

    /**
     * Close the resource if it is open
     */
    @Override
    public void finalize() {
        close();
    }

    /**
     * The value is always valis
     */
    @Override
    public boolean isValid() {
        // Reports valid whatever the handle's state, even after close.
        return true;
    }

}
