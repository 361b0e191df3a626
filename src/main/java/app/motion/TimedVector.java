/*
 * Pairs a capture timestamp with a vector built from components. copy makes a new Vector3, so
 * changes to one instance's vector do not reach the copy.
 */
package app.motion;

import app.math.Vector3;

/**
 * A 3-axis vector paired with a capture timestamp.
 */
public class TimedVector {
    private final long timestamp;
    public final Vector3 vector;

    public TimedVector(final long timestamp, final double x, final double y, final double z) {
        this.timestamp = timestamp;
        this.vector = new Vector3(x, y, z);
    }

    public TimedVector copy() {
        return new TimedVector(this.timestamp, this.vector.x, this.vector.y, this.vector.z);
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
