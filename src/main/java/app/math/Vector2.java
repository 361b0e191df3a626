/*
 * Mutable 2D vector with public fields. reset changes it in place, while the arithmetic methods
 * leave it untouched and return new vectors. Built from a Vector3, it drops z.
 */
package app.math;

public class Vector2 {
    public double x;
    public double y;

    public Vector2() {
        x = y = 0.0;
    }

    public Vector2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector3 v) {
        x = v.x;
        y = v.y;
    }

    // Angle from this vector to b, mapped to the range [0, 2*PI]
    public double angleTo(Vector2 b) {
        // atan2 of the cross and dot products gives the signed counterclockwise angle. For
        // example, from (1,0) to (0,-1) the cross is -1 and the dot is 0, so -PI/2 becomes 3*PI/2.
        double  a = Math.atan2(this.cross(b), this.dot(b));
        return a < 0? a + Math.PI + Math.PI : a;
    }

    public double cross(Vector2 b) {
        return x * b.y - y * b.x;
    }

    public double dot(Vector2 b) {
        return x * b.x + y * b.y;
    }

    public double length() {
        return Math.sqrt(x * x + y * y);
    }

    public Vector2 normalize() {
        // A zero-length vector divides 0 by 0 and yields NaN components.
        double d = length();
        return new Vector2(x / d, y / d);
    }

    public Vector2 negate() {
        return new Vector2(-x, -y);
    }

    public Vector2 rotate(double radians) {
        double sinTheta = Math.sin(radians);
        double cosTheta = Math.cos(radians);
        return new Vector2(x * cosTheta - y * sinTheta, x * sinTheta + y * cosTheta);
    }

    public void reset() {
        x = y = 0.0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof Vector2) {
            Vector2 v = (Vector2) obj;
            // Components are compared exactly, so 0.0 equals -0.0, but a vector holding NaN equals
            // only itself.
            return x == v.x && y == v.y;
        }
        return false;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
