/*
 * Drives the activity moving service under Robolectric. The first test delivers in-vehicle
 * recognition results to the policy service and checks that the persisted "fluxContext" reaches
 * MOVING. The second makes the app a device admin, writes MOVING directly and checks that the
 * keyguard reports the device locked while the monitor runs.
 */
package activity.moving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import app.messages.MotionState;
import app.registry.PersistedValue;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.drarotec.policy.application.AgsService;
import com.drarotec.policy.application.PolicyNotificationManager;
import com.drarotec.policy.permissions.CogDeviceAdmin;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityMovingServiceTest {

    @Test
    public void inVehicleResultsDeliveredToThePolicyServiceMakeTheVehicleMoving() {
        Application app = RuntimeEnvironment.getApplication();
        AcornManager.init(app);
        ActivityMovingService moving = ActivityMovingService.getOrCreateInstance(app, new PolicyNotificationManager(app));
        moving.startService();
        moving.startMonitor();
        moving.resume();
        // The policy service is built but not started; the test calls onStartCommand on it
        // directly.
        AgsService policy = Robolectric.buildService(AgsService.class).get();

        // The check runs before each send, so the state must not be MOVING after the first three
        // results, and it must be MOVING after the fourth.
        for (int result = 1; result <= 4; result++) {
            // two in-vehicle results enter the vehicle, three more while in it start moving
            assertNotEquals(MotionState.MOVING.getValue(), new PersistedValue("fluxContext", 0).getInt());
            Intent intent = new Intent(app, AgsService.class).setAction("com.cogosense.moving.ACTION_ACTIVITY_RESULT");
            // Every result is IN_VEHICLE with confidence 100, stamped with the current wall clock
            // and elapsed clock.
            intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                    new DetectedActivity(DetectedActivity.IN_VEHICLE, 100), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
            // The loop counter doubles as the start id.
            policy.onStartCommand(intent, 0, result);
            // Idling the main looper runs what the delivery posted there before the next check
            // reads the state.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(MotionState.MOVING.getValue(), new PersistedValue("fluxContext", 0).getInt());
        moving.stopService();
    }

    @Test
    public void movingWithTheScreenOnLocksTheDeviceWhileTheMonitorRuns() {
        Application app = RuntimeEnvironment.getApplication();
        AcornManager.init(app);
        // The shadow marks the app's device admin component as active in the policy manager.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, CogDeviceAdmin.class));
        new PersistedValue("MDALE", false).set(true);
        ActivityMovingService moving = ActivityMovingService.getOrCreateInstance(app, new PolicyNotificationManager(app));
        moving.startMonitor();
        // MOVING is written straight to the persisted value, with no recognition results, so the
        // monitor must pick up the stored change by itself.
        new PersistedValue("fluxContext", 0).setInt(MotionState.MOVING.getValue());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        moving.stopMonitor();
    }
}
