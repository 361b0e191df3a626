/*
 * Drives a MotionService end to end under Robolectric. Shadow accelerometer and geomagnetic
 * rotation sensors are registered, the service is activated, and a trip is started through
 * TripController with TaskId.ACCEL. The trip callback stores each VehicleState and releases a
 * latch. The test waits for sensor listeners to appear, advances the main looper, feeds two
 * timestamped pairs of samples and checks the pitch and stability of the state it got back.
 */
package app.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import app.task.TaskId;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MotionServiceTest {
    @Test
    public void sensorSamplesReachTheFusionAndGiveAVehicleState() throws Exception {
        AcornManager.init(RuntimeEnvironment.getApplication());
        Context context = (Context) LibraryLoader.getLibrary().getContext();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        sensors.addSensor(accelerometer);
        sensors.addSensor(rotation);

        MotionService motion = new MotionService();
        motion.isOpen();
        motion.activate();
        // The one-element array and the latch let the callback, which may run on another thread,
        // hand its state to the test thread; a lambda can only capture effectively final locals.
        final VehicleState[] state = new VehicleState[1];
        final CountDownLatch received = new CountDownLatch(1);
        new TripController(TaskId.ACCEL).startTrip(50, false, "trip", s -> {
            state[0] = s;
            received.countDown();
        });
        // Listeners are registered asynchronously, so this polls every 10 ms for up to 500 rounds,
        // about 5 s, before asserting that one exists.
        for (int i = 0; i < 500 && sensors.getListeners().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertFalse(sensors.getListeners().isEmpty());
        // past the fusion's settling time
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);

        // A rotation vector of 0.04 rad about the vertical axis (x, y and z, then w as cos(0.02)).
        // Reached 20 ms after the identity sample, it implies a turn rate of 2 rad/s.
        float[] turn = {0f, 0f, (float) Math.sin(0.02), (float) Math.cos(0.02)};
        // Two rounds, at 1000 and 1020 ms. The first sends the identity orientation and the second
        // the turned one, each with a near-gravity accelerometer reading and a timestamp in
        // nanoseconds.
        for (long ms = 1000; ms <= 1020; ms += 20) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                    .setValues(ms == 1000 ? new float[] {0f, 0f, 0f, 1f} : turn).setTimestamp(ms * 1000000L).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0.01f, 0f, 9.81f}).setTimestamp(ms * 1000000L).build());
        }

        assertTrue(received.await(5, TimeUnit.SECONDS));
        // the rotation rate about the vertical reaches the vehicle frame as its pitch
        assertEquals(0.3655, state[0].pitch, 2e-3);
        assertFalse(state[0].stable);
        motion.close(true);
    }
}
