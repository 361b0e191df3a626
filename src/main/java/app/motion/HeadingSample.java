/*
 * Holds a timestamp, a vector and a heading value. The vector is always built from components, and
 * copy carries all five values into a new instance with its own Vector3.
 */
package app.motion;

import app.math.Vector3;

/**
 * A timestamped vector paired with a heading value.
 */
public class HeadingSample {
    private final long timestamp;
    public final Vector3 vector;
    public final double heading;

    public HeadingSample(final long timestamp, final double x, final double y, final double z,
            final double heading) {
        this.timestamp = timestamp;
        this.vector = new Vector3(x, y, z);
        this.heading = heading;
    }

    public HeadingSample copy() {
        return new HeadingSample(this.timestamp, this.vector.x, this.vector.y, this.vector.z,
                this.heading);
    }
}
