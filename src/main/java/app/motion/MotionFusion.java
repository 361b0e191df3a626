package app.motion;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.math.Accumulator;
import app.math.MovingAverage;
import app.math.RunningSum;
import app.math.Vector2;
import app.math.Vector3;
import app.timer.CountdownTimer;

/**
 * Fuses rotation, gravity and acceleration vectors into a motion state:
 * pitch, roll, an axis-rotated direction vector, turn detection and a
 * stability flag.
 */
public class MotionFusion {
    private final AttitudeAligner attitude = new AttitudeAligner();
    private AxisTracker axisTracker = new AxisTracker();
    private TurnDetector turnDetector = new TurnDetector();
    private Vector2 axis = new Vector2();
    private final AppLogger log = new AppLogger(Subsystem.VEHICLE_FRAME);
    /**
     * Each window averages the last 10 samples of one axis of the aligned rotation vector.
     */
    private final Accumulator xWindow = new MovingAverage(10);
    private final Accumulator yWindow = new MovingAverage(10);
    private boolean stable = false;
    /**
     * After construction or reset, samples are dropped until this timer expires.
     */
    private final CountdownTimer settleTimer = new CountdownTimer(5000l, true);
    private double pitch = 0d;
    private double roll = 0d;

    /**
     * Tracks the moving average of the x,y orientation; when its magnitude
     * exceeds the threshold the fusion state is reset and the stable flag set.
     *
     * @param orientation the latest updated orientation vector
     */
    private void updateStability(final Vector3 orientation) {
        this.xWindow.add(orientation.x);
        this.yWindow.add(orientation.y);
        final Vector2 movingAverageVector =
                new Vector2(this.xWindow.getMean(), this.yWindow.getMean());
        // When the averaged x,y magnitude passes the threshold, the fusion restarts from scratch.
        if (movingAverageVector.length() > 0.34906600000000004d) {
            // reset() clears stable, so stable must be set after it; the reset also restarts the
            // settle timer.
            this.reset();
            this.stable = true;
        } else {
            this.stable = false;
        }
    }

    private boolean checkTurn(final double rotationVector,
            final Vector2 vector, final TurnDetector turnDetector,
            final AxisTracker axisTracker) {
        // Only a left turn flips the axis; a right turn keeps it.
        if (turnDetector.update(rotationVector, vector.y)) {
            if (turnDetector.isTurnLeft()) {
                axisTracker.flipAxis();
            }
            return true;
        } else {
            return false;
        }
    }

    private void updateAxis(final double rotationVector,
            final Vector2 vector, final AxisTracker axisTracker) {
        // Only samples with pitch inside the narrow band feed the tracker; any sample outside it
        // discards the partial sum, so proposals come from consecutive quiet samples.
        if (rotationVector > -0.004363325d && rotationVector < 0.004363325d) {
            axisTracker.addSample(vector);
        } else {
            axisTracker.clearSamples();
        }
    }

    /**
     * @return the flag set by the last stability check
     */
    public boolean isStable() {
        return this.stable;
    }

    /**
     * @return the z component of the last aligned rotation vector
     */
    public double getPitch() {
        return this.pitch;
    }

    public Vector2 getAxis() {
        return this.axis;
    }

    public double getRoll() {
        return this.roll;
    }

    boolean isTurnDone() {
        return this.turnDetector.isTurnDone();
    }

    boolean hasAxis() {
        return this.axisTracker.hasAxis();
    }

    /**
     * Resets the motion fusion context.
     */
    public void reset() {
        // New instances bring back the initial reference (1, 0), the 0.4 magnitude floor and no
        // axis.
        this.axisTracker = new AxisTracker();
        this.turnDetector = new TurnDetector();
        this.xWindow.clear();
        this.yWindow.clear();
        this.stable = false;
        this.pitch = 0d;
        this.roll = 0d;
        this.axis.reset();
        this.settleTimer.restart();
    }

    /**
     * Updates the vehicle position state.
     *
     * @param rotationVector     the rotation vector
     * @param inclinationVector  the gravity vector used for alignment
     * @param accelerationVector the acceleration vector
     */
    public void update(final Vector3 rotationVector, final Vector3 inclinationVector,
            final Vector3 accelerationVector) {
        // Skip the sample unless gravity can be aligned with the up axis:
        if (!this.attitude.isAligned(inclinationVector)) {
            return;
        }

        // Alignment runs first so the correction is current even while settling.
        if (!this.settleTimer.isExpired()) {
            return;
        }

        // Rotate the rotation and acceleration vectors into the aligned frame
        final Vector3 orientedVector = this.attitude.rotate(rotationVector);
        // Both vectors are rotated with the correction computed by isAligned for this sample.
        final Vector3 accelerationVectorN = this.attitude.rotate(accelerationVector);
        final Vector2 inclinationVector2 = new Vector2(accelerationVectorN);

        // Check for axis and update angle:
        this.updateAxis(orientedVector.z, inclinationVector2, this.axisTracker);

        this.pitch = orientedVector.z;
        this.roll = accelerationVectorN.z;
        // Until an axis is proposed the tracker angle is 0, so the axis is the unrotated x,y
        // acceleration.
        this.axis = inclinationVector2.rotate(this.axisTracker.getAngle());

        // Detect turns once an axis is known and no turn has been detected yet:
        if (this.axisTracker.hasAxis() && !this.turnDetector.isTurnDone()) {
            // Turn detection runs only with a known axis and stops after the first detected turn.
            if (this.checkTurn(this.pitch, this.axis, this.turnDetector,
                    this.axisTracker)) {
                // A left turn changes the tracker angle, so the axis is rotated again with the new
                // angle.
                this.axis = inclinationVector2.rotate(this.axisTracker.getAngle());
            }
        }

        // Check the x-y magnitude of the moving averages:
        this.updateStability(orientedVector);
    }

    /**
     * Estimates the axis rotation angle from summed samples. A proposal is
     * formed after 3 samples and accepted only if its magnitude exceeds the
     * largest one accepted so far.
     */
    class AxisTracker {
        private Vector2 axis;
        private final Vector2 reference = new Vector2(1d, 0d);
        private final RunningSum xSamples = new RunningSum();
        private final RunningSum ySamples = new RunningSum();
        private double angle = 0d;
        /**
         * This floor rises to the magnitude of each accepted proposal.
         */
        private double minMagnitude = 0.4d;
        private Vector2 lastAxis;

        /**
         * Add a sample of the axis vector
         *
         * @param unrotatedAxis the measured axis proposal
         */
        void addSample(final Vector2 unrotatedAxis) {
            // Single samples at or below the current floor are ignored without clearing the sum.
            if (unrotatedAxis.length() > this.minMagnitude) {
                this.xSamples.add(unrotatedAxis.x);
                this.ySamples.add(unrotatedAxis.y);

                // Example: three samples of (0.5, 0) sum to (1.5, 0); its length 1.5 beats 0.4 and
                // becomes the new floor.
                if (this.xSamples.getCount() >= 3) {
                    final Vector2 axis =
                            new Vector2(this.xSamples.getFloatSum(), this.ySamples.getFloatSum());
                    // The sum restarts after every proposal, accepted or not.
                    this.clearSamples();

                    // Accept new proposal if magnitude is greater than before:
                    if (axis.length() > this.minMagnitude) {
                        this.minMagnitude = axis.length();

                        // Keep the new axis on the same side as the previous one:
                        if (this.lastAxis != null) {
                            // If the new axis is within 90 degrees of the previous one it is kept;
                            // otherwise its negation is stored, so the sign never jumps.
                            if (Math.acos(this.lastAxis.normalize().dot(axis.normalize())) < (Math.PI / 2d)) {
                                this.lastAxis = axis;
                            } else {
                                this.lastAxis = axis.negate();
                            }
                        } else {
                            this.lastAxis = axis;
                        }

                        // The angle is always measured against the current reference, which
                        // flipAxis may have negated.
                        this.angle = this.lastAxis.angleTo(this.reference);
                    }
                }
            }
        }

        /**
         * @return true if an axis proposal is available false otherwise
         */
        boolean hasAxis() {
            return this.lastAxis != null;
        }

        void clearSamples() {
            this.axis = null;
            this.xSamples.reset();
            this.ySamples.reset();
        }

        /**
         * Flip the detected axis and recompute the angle against a negated
         * reference.
         */
        void flipAxis() {
            // The reference stays negated until reset replaces the tracker; lastAxis is non-null
            // here because turns are checked only once hasAxis is true.
            this.reference.x = -1;
            this.lastAxis = this.lastAxis.negate();
            this.angle = this.lastAxis.angleTo(this.reference);
        }

        /**
         * @return the computed axis rotation angle
         */
        double getAngle() {
            return this.angle;
        }
    }

    /**
     * Detects a turn from the pitch direction and a window of y components.
     */
    class TurnDetector {
        private int direction = 0;
        private final Accumulator yawWindow = new MovingAverage(3);
        private boolean turnDone = false;
        private boolean turnLeft = false;

        /**
         * Adds a yaw value to the moving average when its magnitude exceeds
         * 0.4; clears the window otherwise.
         *
         * @param yaw the current yaw value
         */
        private void addYaw(final double yaw) {
            // Any small value clears the window, so a full window means three consecutive large
            // values.
            if (Math.abs(yaw) > 0.4d) {
                this.yawWindow.add(yaw);
            } else {
                this.clearWindow();
            }
        }

        /**
         * Clears the yaw history.
         */
        private void clearWindow() {
            this.yawWindow.clear();
        }

        /**
         * Updates the direction from the pitch value; the direction may only
         * switch sign after passing through 0, which also clears the window.
         *
         * @param rotationVector the pitch value
         * @return the new direction (1, -1 or 0)
         */
        private int updateDirection(final double rotationVector) {
            // Hysteresis: a switch from 1 to -1 must pass through 0. From 1, a pitch of -0.1 gives
            // 0 and clears the window; the next -0.1 gives -1.
            if (this.direction >= 0 && rotationVector > 0.08726650000000001d) {
                this.direction = 1;
            } else if (this.direction <= 0 && rotationVector < -0.08726650000000001d) {
                this.direction = -1;
            } else {
                this.direction = 0;
                this.clearWindow();
            }
            return this.direction;
        }

        /**
         * @return the mean of the yaw window
         */
        private double windowAverage() {
            return this.yawWindow.getMean();
        }

        /**
         * @return true if the yaw window holds 3 samples
         */
        private boolean isWindowFull() {
            return (3 == this.yawWindow.getCount());
        }

        /**
         * @param rotationVector the pitch value
         * @param turnVector     the y component of the rotated axis vector
         * @return true once a turn has been detected; the turn direction is cached
         */
        boolean update(final double rotationVector, final double turnVector) {
            // Direction is updated first; if it drops to 0 the window is cleared before this yaw
            // is added.
            final int direction = this.updateDirection(rotationVector);
            this.addYaw(turnVector);

            // The three values can have mixed signs: 0.5, 0.5 and -0.5 average about 0.167, which
            // decides nothing.
            if (this.isWindowFull()) {
                // Notify if maximum turn rate met AND aligned:
                if (direction > 0) {
                    // With positive direction a positive mean is a right turn and a negative mean
                    // a left one; with negative direction this is mirrored.
                    if (this.windowAverage() > 0.4d) {
                        this.turnLeft = false;
                        this.turnDone = true;
                    } else if (this.windowAverage() < -0.4d) {
                        this.turnLeft = true;
                        this.turnDone = true;
                    }
                } else if (direction < 0) {
                    if (this.windowAverage() < -0.4d) {
                        this.turnLeft = false;
                        this.turnDone = true;
                    } else if (this.windowAverage() > 0.4d) {
                        this.turnLeft = true;
                        this.turnDone = true;
                    }
                }
            }
            // turnDone never goes back to false in this instance; only reset replaces the
            // detector.
            return this.turnDone;
        }

        /**
         * @return true after a turn has been detected
         */
        boolean isTurnDone() {
            return this.turnDone;
        }

        /**
         * @return true if the last detected turn was to the left, false
         *         otherwise
         */
        boolean isTurnLeft() {
            return this.turnLeft;
        }
    }
}
