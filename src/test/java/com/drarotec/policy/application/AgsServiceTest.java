/*
 * Exercises the policy service under the application class. Before each test, a minimal engine
 * starts, the session is marked provisioned and the service is created; after each test, the
 * service is destroyed. The tests cover three cases: the launcher choosing and starting this
 * service with its foreground notification and channels, the driving state raising and finishing
 * the curtain screen, and destroying the service before its delayed work runs.
 */
package com.drarotec.policy.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import acorn.core.SessionUtils;
import app.messages.TriStateFlag;
import app.registry.PersistedValue;
import app.sensors.SensorHub;
import app.solrarix.DrivingPolicy;
import com.drarotec.policy.screen.CogCurtainScreen;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class AgsServiceTest {
    private Application app;
    private ServiceController<AgsService> controller;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // The engine start and the provisioning mark come before the service is created, so its
        // onCreate runs with both in place.
        CogApplication.startMinimalAcorn(app);
        SessionUtils.markProvisioned();
        controller = Robolectric.buildService(AgsService.class).create();
    }

    @After
    public void stop() {
        // The last test destroys and rebuilds the controller, so this destroy always has a live
        // service.
        controller.destroy();
    }

    @Test
    public void theLauncherStartsAndBindsThePolicyServiceWhichShowsItsOngoingNotification() {
        AgsService service = controller.get();
        // A bind from the launcher receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AgsService.class),
                service.onBind(new Intent(app, AgsService.class)));

        ServiceLauncher launcher = new ServiceLauncher();
        launcher.setContext(app);
        assertTrue("not in monitor mode, so the policy service is chosen", launcher.startAppropriateService());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AgsService.class.getName(), started.getComponent().getClassName());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertNotNull(ongoing);
        assertEquals("policy_client_01", ongoing.getChannelId());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Besides being the foreground notification, it must be posted in the notification manager
        // under id 1234.
        assertNotNull("posted under the primary id", shadowOf(notifications).getNotification(1234));
        // policy_client_02, the alert channel with sound, exists only in development and test builds.
        for (int i : new int[] {1, 3, 4, 5}) {
            // The id is built from the digit: 3 gives policy_client_03.
            assertNotNull(notifications.getNotificationChannel("policy_client_0" + i));
        }
    }

    @Test
    public void aDriveStartRaisesTheCurtainScreenAndADriveStopFinishesIt() {
        // The policy is built on the sensor hub singleton and must be open before the driving
        // state writes below.
        DrivingPolicy policy = new DrivingPolicy(SensorHub.getInstance());
        assertTrue(policy.isOpen());

        new PersistedValue("drivingState", 0).set(TriStateFlag.YES.getValue());
        // The curtain start carries no action, so null means the curtain was started;
        // nextCurtainAction throws if it was not.
        assertEquals(null, nextCurtainAction());

        new PersistedValue("drivingState", 0).set(TriStateFlag.NO.getValue());
        // Setting the state to NO starts the curtain again, this time with the finish action.
        assertEquals("com.cogosense.action.FINISH_CURTAIN_SCREEN", nextCurtainAction());
        policy.close(true);
    }

    @Test
    public void aServiceDestroyedBeforeItsDelayedActivationDoesNotCrash() {
        controller.destroy();
        // Advances the main looper ten seconds after destroy, so work posted during create runs
        // against a destroyed service; the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        // A fresh controller gives the @After destroy a live service.
        controller = Robolectric.buildService(AgsService.class).create();
    }

    /** The action of the next curtain screen start; fails when the curtain was not started. */
    private String nextCurtainAction() {
        // Takes started activities in order, skipping those without a component or of another
        // class; the intents it takes are consumed, so the next call starts after them.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(CogCurtainScreen.class.getName())) {
                return started.getAction();
            }
        }
        throw new AssertionError("the curtain screen was not started");
    }
}
