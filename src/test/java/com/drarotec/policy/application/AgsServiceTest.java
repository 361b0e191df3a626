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

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        CogApplication.startMinimalAcorn(app);
    }

    @Test
    public void theLauncherStartsAndBindsThePolicyServiceWhichShowsItsOngoingNotification() {
        ServiceController<AgsService> controller = Robolectric.buildService(AgsService.class).create();
        AgsService service = controller.get();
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
        assertNotNull("posted under the primary id", shadowOf(notifications).getNotification(1234));
        // policy_client_02, the alert channel with sound, exists only in development and test builds.
        for (int i : new int[] {1, 3, 4, 5}) {
            assertNotNull(notifications.getNotificationChannel("policy_client_0" + i));
        }
    }
}
