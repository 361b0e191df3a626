/*
 * Pairs a gravity vector with a timestamp; every constructor and copy allocates its own Vector3,
 * so samples never share vector instances.
 */
package app.motion;

import app.math.Vector3;
import app.timer.Clock;

/**
 * A 3-axis gravity vector paired with its capture timestamp.
 */
public class GravitySample {
    private final long timestamp;
    public final Vector3 vector;

    /**
     * The no-argument form is stamped with the wall clock and holds a Vector3 made by its default
     * constructor.
     */
    public GravitySample() {
        this.timestamp = Clock.getWallClock();
        this.vector = new Vector3();
    }

    public GravitySample copy() {
        return new GravitySample(this.timestamp, this.vector.x, this.vector.y, this.vector.z);
    }

    public GravitySample(final double x, final double y, final double z) {
        this(Clock.getWallClock(), x, y, z);
    }

    public GravitySample(final long timestamp, final double x, final double y, final double z) {
        this.timestamp = timestamp;
        this.vector = new Vector3(x, y, z);
    }
}
