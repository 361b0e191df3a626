/*
 * Immutable quaternion values with w as the scalar part, and every operation returns a new
 * instance. A Vector3 maps to a pure quaternion with w set to zero, and toVector3 maps back by
 * dropping w.
 */
package app.math;

public class Quaternion {

    private final double x;
    private final double y;
    private final double z;
    private final double w;

    /**
     * All four components are zero, so this is not the multiplicative identity (1, 0, 0, 0).
     */
    public Quaternion() {
        w = x = y = z = 0.0;
    }

    public Quaternion(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Quaternion(Vector3 v) {
        w = 0.0;
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public Quaternion addScalar(double t) {
        return new Quaternion(w + t, x, y, z);
    }

    public Quaternion conjugate() {
        return new Quaternion(w, -x, -y, -z);
    }

    public Quaternion scale(double c) {
        return new Quaternion(w * c, x * c, y * c, z * c);
    }

    // Hamilton product this * b
    public Quaternion multiply(Quaternion b) {

        double w2 = w*b.w - x*b.x - y*b.y - z*b.z;
        double x2 = w*b.x + x*b.w + y*b.z - z*b.y;
        double y2 = w*b.y - x*b.z + y*b.w + z*b.x;
        double z2 = w*b.z + x*b.y - y*b.x + z*b.w;

        return new Quaternion(w2, x2, y2, z2);
    }

    public Vector3 toVector3() {
        return new Vector3(x, y, z);
    }

    @Override
    public String toString() {
        return "(" + w + ", " + x + ", " + y + ", " + z + ")";
    }
}
