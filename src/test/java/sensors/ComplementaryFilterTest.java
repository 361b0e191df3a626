/*
 * Feeds pairs of rotation-vector and accelerometer events into ComplementaryFilter, using
 * Robolectric's event builders, and then runs its worker's looper so that the rate vectors
 * reported to the listener are in rates before each assertion. The three cases are a known turn
 * about z, a still device, and a device with acceleration off the z axis.
 */
package sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import android.hardware.Sensor;
import app.math.Vector3;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ComplementaryFilterTest {
    /**
     * Gets one entry for each rate the filter reports, in order.
     */
    private final List<Vector3> rates = new ArrayList<>();
    private ComplementaryFilter filter;

    @Before
    public void start() throws InterruptedException {
        AcornManager.init(RuntimeEnvironment.getApplication());
        this.filter = new ComplementaryFilter();
        // The worker creates its handler on its own thread, and pair() needs that handler to reach
        // the looper, so the test waits for it.
        while (this.filter.worker.handler == null) {
            Thread.sleep(1);
        }
        this.filter.setSamplingRate(50);
        // Only the rate is kept; the timestamp, gravity and acceleration are ignored.
        this.filter.start((timestamp, rate, gravity, acceleration) -> this.rates.add(rate.vector));
    }

    /** A rotation sample and then an acceleration sample, at the given time in ms. */
    private void pair(long ms, float[] rotation, float ax, float ay, float az) {
        // Both events carry the same timestamp, in nanoseconds (ms × 1 000 000), and the rotation
        // is sent first.
        this.filter.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR))
                .setValues(rotation).setTimestamp(ms * 1000000L).build());
        this.filter.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {ax, ay, az}).setTimestamp(ms * 1000000L).build());
        // Without idling, work queued on the worker would not have run when the test asserts.
        shadowOf(this.filter.worker.handler.getLooper()).idle();
    }

    @Test
    public void aKnownRotationGivesItsRateLessBiasScaled() {
        // 0.04 rad about z between two samples 20 ms apart: 2 rad/s
        float[] rotation = {0f, 0f, (float) Math.sin(0.02), (float) Math.cos(0.02)};
        // The first pair yields no rate because there is no earlier sample to compare with.
        pair(1000, new float[] {0f, 0f, 0f, 1f}, 0f, 0f, 9.81f);
        assertTrue(this.rates.isEmpty());
        pair(1020, rotation, 0f, 0f, 9.81f);
        assertEquals(1, this.rates.size());
        // bias filter at 0.75 Hz and 50 Hz keeps alpha = 0.9139 of the rate, then scaled by 0.2
        assertEquals(2 * 0.913864 * 0.2, this.rates.get(0).z, 1e-3);
        assertEquals(0, this.rates.get(0).x, 1e-6);
        assertEquals(0, this.rates.get(0).y, 1e-6);
    }

    @Test
    public void aStillDeviceFacingNorthGivesZeroRates() {
        float[] north = {0f, 0f, 0f, 1f};
        pair(1000, north, 0f, 0f, 9.81f);
        pair(1020, north, 0f, 0f, 9.81f);
        // The same identity quaternion twice means no turn, so z is zero.
        assertEquals(0, this.rates.get(0).z, 1e-9);
    }

    @Test
    public void aTiltedDeviceGivesNoRates() {
        float[] rotation = {0f, 0f, (float) Math.sin(0.02), (float) Math.cos(0.02)};
        // With 3 m/s² along x, the test expects the filter to report nothing, even after the
        // second pair.
        pair(1000, rotation, 3f, 0f, 9.81f);
        pair(1020, rotation, 3f, 0f, 9.81f);
        assertTrue(this.rates.isEmpty());
    }
}
