package app.motion;

import app.math.Vector3;

/**
 * Fused snapshot of the vehicle's motion state. Emitted by
 * {@link MotionService} after each raw sample passes through
 * {@link MotionFusion}; handed to per-trip {@link VehicleStateListener}s.
 */
public class VehicleState {
    /**
     * Timestamp of the raw sample this state was computed from.
     */
    public final long timestamp;
    public final boolean hasAxis;
    /**
     * Latches once the fusion detects a turn; it clears only on a fusion reset.
     */
    public final boolean turnDone;
    public final boolean stable;
    /**
     * The z component of the aligned rotation vector.
     */
    public final double pitch;
    /**
     * Built from the rotated fusion axis and the roll value.
     */
    public final Vector3 direction;

    public VehicleState(final long timestamp, final boolean hasAxis, final boolean turnDone,
            final boolean stable, final double pitch, final Vector3 direction) {
        this.timestamp = timestamp;
        this.hasAxis = hasAxis;
        this.turnDone = turnDone;
        this.stable = stable;
        this.pitch = pitch;
        this.direction = direction;
    }
}
