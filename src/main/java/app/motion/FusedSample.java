/*
 * Pairs a vector with a timestamp. The Vector3 constructor keeps the caller's instance, while copy
 * and the component constructor build a new Vector3, so a copy never shares its vector.
 */
package app.motion;

import app.math.Vector3;
import app.timer.Clock;

/**
 * A timestamped vector carried by a {@link FusedEvent}.
 */
public class FusedSample {
    private final long timestamp;
    public final Vector3 vector;

    public FusedSample(final Vector3 vector) {
        // Stamped with the wall clock at construction.
        this(Clock.getWallClock(), vector);
    }

    public FusedSample copy() {
        return new FusedSample(this.timestamp, this.vector.x, this.vector.y, this.vector.z);
    }

    public FusedSample(final long timestamp, final Vector3 vector) {
        this.timestamp = timestamp;
        this.vector = vector;
    }

    public FusedSample(final long timestamp, final double x, final double y, final double z) {
        this.timestamp = timestamp;
        this.vector = new Vector3(x, y, z);
    }
}
