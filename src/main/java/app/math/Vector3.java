/*
 * Mutable 3D vector: add, scale and reset change this instance, whereas cross and normalize return
 * new ones. It can be built from a Vector2 plus a z value, or from the first three floats of an
 * array.
 */
package app.math;

public class Vector3 {
    public double x;
    public double y;
    public double z;

    public Vector3() {
        x = y = z = 0.0;
    }

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector2 v, double z) {
        x = v.x;
        y = v.y;
        this.z = z;
    }

    /**
     * An array shorter than three throws ArrayIndexOutOfBoundsException, and any extra elements
     * are ignored.
     */
    public Vector3(float values[]) {
        x = values[0];
        y = values[1];
        z = values[2];
    }

    public void add(Vector3 b) {
        x += b.x;
        y += b.y;
        z += b.z;
    }

    public double angleTo(Vector3 b) {
        // The cross length and the dot give an unsigned angle in [0, PI]. For example, (1,0,0) to
        // (0,1,0) gives atan2(1, 0) = PI/2.
        return Math.atan2(cross(b).length(), dot(b));
    }

    public Vector3 cross(Vector3 b) {
        return new Vector3((y * b.z) - (z * b.y), (z * b.x) - (x * b.z), (x * b.y) - (y * b.x));
    }

    public double dot(Vector3 b) {
        return x * b.x + y * b.y + z * b.z;
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public void scale(double d) {
        x *= d;
        y *= d;
        z *= d;
    }

    public Vector3 normalize() {
        double d = length();
        // A zero-length vector yields NaN components here.
        return new Vector3(x / d, y / d, z / d);
    }

    public String toCsv() {
        return x + "," + y + "," + z;
    }

    public void reset() {
        x = y = z = 0.0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof Vector3) {
            Vector3 v = (Vector3) obj;
            return x == v.x && y == v.y && z == v.z;
        }
        return false;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }

}
