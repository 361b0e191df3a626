/*
 * Checks that RolloverDetector starts an activity asking whether to send an SOS once gravity
 * swings from the z axis to the x axis. Before that, driving is flagged in the registry and the
 * power-connected event is delivered. Gravity readings are injected through a shadow sensor
 * manager, and the started intent is read back from the shadow application.
 */
package app.rollover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import acorn.core.SystemEvent;
import app.registry.PersistedValue;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.drarotec.policy.application.AgsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class RolloverDetectorTest {

    @Test
    public void aRolloverWhileDrivingOnPowerAsksWhetherToSendTheSos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AcornManager.init(app);
        // The policy service is created before the detector and destroyed only after the detector
        // is closed.
        ServiceController<AgsService> policy = Robolectric.buildService(AgsService.class).create();
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(gravity);
        new PersistedValue("drivingState", 0).setValue(1);

        RolloverDetector detector = new RolloverDetector(app);
        assertTrue(detector.isOpen());
        assertTrue(detector.activate());
        detector.onEvent(new SystemEvent(detector, "com.drarotec.event.power.connected"));
        // Ten upright samples, with gravity about 9.8 on z, come before the single reading with
        // 9.8 on x, a 90 degree tip.
        for (int i = 0; i < 10; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0f, 0.5f, 9.8f}).build());
        }
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {9.8f, 0.5f, 0f}).build());

        // The request must carry the timed-user action and the detector's task name as its
        // taskName extra.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertNotNull(ask);
        assertEquals("com.aegismobility.action.TIMED_USER", ask.getAction());
        assertEquals(detector.getTaskId().getName(), ask.getStringExtra("taskName"));
        detector.close(false);
        policy.destroy();
    }
}
