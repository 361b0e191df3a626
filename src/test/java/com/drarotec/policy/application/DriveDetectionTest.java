package com.drarotec.policy.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;

import acorn.core.SessionUtils;
import app.messages.MotionState;
import app.messages.TriStateFlag;
import app.registry.PersistedValue;

import com.drarotec.policy.screen.CogCurtainScreen;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drive detection on a provisioned device started from boot: the start receiver schedules the
 * starter job, the job binds the policy service, the service starts the engine and the policy
 * client, and activity recognition results, delivered through the PendingIntent that the moving
 * service registered, start and end a drive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class DriveDetectionTest {
    private static final String ACTIVITY_RESULT = "com.cogosense.moving.ACTION_ACTIVITY_RESULT";

    private Application app;
    private ServiceController<AgsService> policy;
    private int startId;
    private final List<String> curtainActions = new ArrayList<>();

    @Test
    public void fromBootInVehicleResultsStartADriveUnderTheCurtainAndStillResultsEndIt() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION);
        SessionUtils.markProvisioned();
        // Active service on, a server schedule that is active all week, and a one second hang.
        new PersistedValue("MARE", false).set(true);
        new PersistedValue("OAPLI", "").set("7F:00:60");
        new PersistedValue("CFGPSHT", 60).set(1);

        new CogAppStartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(CogAcornServiceStarterJobService.class.getName(), app.getSystemService(JobScheduler.class)
                .getAllPendingJobs().get(0).getService().getClassName());
        // The job's bind creates the policy service, as BIND_AUTO_CREATE does.
        policy = Robolectric.buildService(AgsService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AgsService.class),
                policy.get().onBind(new Intent(app, AgsService.class)));
        Robolectric.buildService(CogAcornServiceStarterJobService.class).create().get().onStartJob(null);
        // The policy client activates ten seconds after it starts.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        deliver(DetectedActivity.IN_VEHICLE, 5);
        await(() -> curtainActions.contains(null));
        assertEquals(TriStateFlag.YES.getValue(), new PersistedValue("drivingState", 0).getInt());
        assertEquals(MotionState.MOVING.getValue(), new PersistedValue("fluxContext", 0).getInt());

        deliver(DetectedActivity.STILL, 2);
        await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return curtainActions.contains("com.cogosense.action.FINISH_CURTAIN_SCREEN");
        });
        assertEquals(TriStateFlag.NO.getValue(), new PersistedValue("drivingState", 0).getInt());
        assertEquals(MotionState.STATIONARY.getValue(), new PersistedValue("fluxContext", 0).getInt());
        policy.destroy();
    }

    /** Sends results through the PendingIntent registered for them, then to the service it names. */
    private void deliver(int activity, int count) throws Exception {
        PendingIntent registered = PendingIntent.getService(app, 0, new Intent(app, AgsService.class).setAction(ACTIVITY_RESULT),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("the moving service registered for activity results", registered);
        for (int i = 0; i < count; i++) {
            Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                    new ActivityRecognitionResult(new DetectedActivity(activity, 100), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
            registered.send(app, 0, result);
            for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
                if (ACTIVITY_RESULT.equals(started.getAction())) {
                    policy.withIntent(started).startCommand(0, ++startId);
                }
            }
            await(() -> true);
        }
    }

    /**
     * Runs the main looper while the engine's tasks work on their own threads, until the condition
     * holds; notes the actions of the curtain screen starts on the way.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
                if (started.getComponent().getClassName().equals(CogCurtainScreen.class.getName())) {
                    curtainActions.add(started.getAction());
                }
            }
            if (condition.getAsBoolean()) {
                return;
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
