/*
 * Pairs a gyroscope vector with a timestamp. The Vector3 constructor keeps the caller's instance,
 * while copy and the component constructor build a new Vector3, so a copy never shares its vector.
 */
package app.motion;

import app.math.Vector3;
import app.timer.Clock;

/**
 * A 3-axis gyroscope vector paired with its capture timestamp.
 */
public class GyroSample {
    private final long timestamp;
    public final Vector3 vector;

    public GyroSample(final Vector3 vector) {
        // Stamped with the wall clock at construction.
        this(Clock.getWallClock(), vector);
    }

    public GyroSample copy() {
        return new GyroSample(this.timestamp, this.vector.x, this.vector.y, this.vector.z);
    }

    public GyroSample(final long timestamp, final Vector3 vector) {
        this.timestamp = timestamp;
        this.vector = vector;
    }

    public GyroSample(final long timestamp, final double x, final double y, final double z) {
        this.timestamp = timestamp;
        this.vector = new Vector3(x, y, z);
    }
}
