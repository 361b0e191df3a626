/*
 * Bundles a timestamp with three sample objects given at construction. All four fields are final;
 * the samples are read directly as public fields, and the timestamp through getTimestamp.
 */
package app.motion;

/**
 * One combined motion sample: angular velocity, gravity and linear acceleration taken together.
 */
public class RawSample {
    /**
     * Private with a getter, unlike the three sample fields.
     */
    private final long timestamp;
    public final GravitySample average;
    public final FusedSample gravity;
    public final GyroSample acceleration;

    public RawSample(final long timestamp, final GravitySample average, final FusedSample gravity,
            final GyroSample acceleration) {
        this.timestamp = timestamp;
        this.average = average;
        this.gravity = gravity;
        this.acceleration = acceleration;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
