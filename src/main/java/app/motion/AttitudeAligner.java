package app.motion;

import app.math.Quaternion;
import app.math.Vector3;

/**
 * Holds a quaternion correction that rotates sensor-frame vectors into a
 * canonical up-axis frame, aligning the detected gravity direction with +Z.
 */
public class AttitudeAligner {
    private static final Vector3 up = new Vector3(0d, 0d, 1d);
    private final Vector3 scratch = new Vector3();
    private Vector3 gravity = new Vector3();
    private Quaternion correction = new Quaternion();
    private Quaternion inverseCorrection = new Quaternion();

    /**
     * Recomputes correction and inverse-correction quaternions so that the
     * current gravity vector maps onto +Z.
     */
    private void computeCorrection() {
        // Axis perpendicular to the plane containing up and gravity
        final Vector3 axis = this.gravity.cross(AttitudeAligner.up).normalize();
        // Angle between up and gravity (radians)
        final float angle = (float) Math.acos(this.gravity.dot(AttitudeAligner.up));
        // Quaternion[angle, axis]
        final Quaternion rotation = new Quaternion(axis);
        // Correction quaternion to shift gravity to normal
        final Quaternion correction = rotation.scale((float) Math.sin(angle / 2F))
                .addScalar((float) Math.cos(angle / 2F));
        // The correction is cos(θ/2) + sin(θ/2)·axis; for θ = 90° both parts are about 0.7071. The
        // axis is normalized, so the quaternion has unit length.
        this.correction = correction;
        // For a unit quaternion the conjugate is its inverse, which completes the sandwich product
        // in rotate().
        this.inverseCorrection = correction.conjugate();
    }

    /**
     * Returns the vector rotated by the currently applied correction, quaternion operation:
     * <ol>
     * <li>convert the given vector to a quaternion
     * <li>rotate correction * vector * inverse correction
     * <li>convert the result back to a vector and return
     * </ol>
     *
     * @param vector a vector whose components are in the sensor coordinate frame
     * @return the same vector with its components in the standardized up-axis aligned frame
     */
    public Vector3 rotate(final Vector3 vector) {
        // The result is only meaningful after isAligned has set the correction for the current
        // gravity.
        return this.correction.multiply(new Quaternion(vector)).multiply(this.inverseCorrection)
                .toVector3();
    }

    /**
     * Returns true if the new gravity vector matches the current up-axis alignment.
     *
     * @param gravity the measured gravity vector
     * @return true if the gravity vector is in alignment
     */
    public boolean isAligned(final Vector3 gravity) {
        // Copying into scratch means normalize() works on this object's vector, not on the
        // caller's.
        this.scratch.x = gravity.x;
        this.scratch.y = gravity.y;
        this.scratch.z = gravity.z;
        // Gravity must be unit length because computeCorrection treats its dot product with up as
        // the cosine of the angle.
        this.gravity = this.scratch.normalize();
        // The correction is recomputed on every call, so later rotate() calls use this gravity.
        // The 0.9999 margin allows a residual angle of about 0.0141 radians.
        this.computeCorrection();
        // The measured gravity vector should have shifted to equal up axis within a margin
        return AttitudeAligner.up.dot(this.rotate(this.gravity)) > 0.9999d;
    }
}
