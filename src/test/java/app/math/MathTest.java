/*
 * Checks MovingAverage over a window of three values and with size 0, which keeps every value, and
 * Quaternion products used to rotate a vector, whose order matters.
 */
package app.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathTest {

    @Test
    public void movingAverageKeepsOnlyTheWindow() {
        MovingAverage average = new MovingAverage(3);
        assertEquals(0.0, average.getMean(), 0.0);
        for (double v : new double[] {1, 2, 3, 4}) {
            average.add(v);
        }
        assertEquals(3, average.getCount());
        // A window of 3 fed 1, 2, 3, 4 keeps 2, 3, 4, so the mean is 3; adding 10 keeps 3, 4, 10,
        // so the mean is 17/3.
        assertEquals(3.0, average.getMean(), 1e-12);
        average.add(10);
        assertEquals(17.0 / 3, average.getMean(), 1e-12);
        average.clear();
        assertEquals(0.0, average.getMean(), 0.0);

        MovingAverage unbounded = new MovingAverage(0);
        for (int i = 1; i <= 100; i++) {
            unbounded.add(i);
        }
        // Size 0 keeps all 100 values, so the mean of 1 to 100 is 50.5.
        assertEquals(50.5, unbounded.getMean(), 1e-12);
    }

    @Test
    public void quaternionRotatesVectorAboutZ() {
        double half = Math.PI / 4;
        // cos and sin of 45 degrees give a unit quaternion for a 90-degree turn about z, so q
        // times v times q's conjugate takes (1,0,0) to (0,1,0).
        Quaternion q = new Quaternion(Math.cos(half), 0, 0, Math.sin(half));
        Vector3 rotated = q.multiply(new Quaternion(new Vector3(1, 0, 0))).multiply(q.conjugate()).toVector3();
        assertEquals(0.0, rotated.x, 1e-12);
        assertEquals(1.0, rotated.y, 1e-12);
        assertEquals(0.0, rotated.z, 1e-12);

        Quaternion i = new Quaternion(0, 1, 0, 0);
        Quaternion j = new Quaternion(0, 0, 1, 0);
        // i times j is k while j times i is minus k.
        assertEquals(1.0, i.multiply(j).toVector3().z, 0.0);
        assertEquals(-1.0, j.multiply(i).toVector3().z, 0.0);
    }
}
