/*
 * Robolectric tests of CogPeriodicSystemCheckWorker, run through a WorkManager whose worker and
 * task executors are both synchronous. A Permissions task registered on the events channel queues
 * each attribute map it receives, and check() enqueues one worker run and waits for that map. The
 * tests compare the per-permission states and the prompt notifications, by id, against the
 * permissions granted, the exact-alarm setting and the SDK level. Setup and teardown open and
 * close the task and install and clear the WorkManager delegate, so each test gets its own.
 */
package com.drarotec.policy.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.SessionUtils;
import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Looper;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import app.config.EventChannel;
import app.event.Attributes;
import app.messages.PermissionState;
import app.registry.PersistedValue;
import app.task.EventDispatcher;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class CogPeriodicSystemCheckWorkerTest {
    /** The PERMISSIONS component: the task that the states are published to. */
    static class Permissions extends ManagedTask {
        /**
         * A blocking queue lets check() wait, with a timeout, for a map added by the task's
         * message handling.
         */
        final BlockingQueue<Map<String, PermissionState>> reports = new LinkedBlockingQueue<>();

        Permissions() {
            super(EventChannel.EVENTS);
        }

        @Override
        protected void handleUnknownMessage(TaskId source, Message2 msg) {
            if (msg instanceof Attributes) {
                // The map is read reflectively through getAttributes; other unhandled messages are
                // ignored.
                reports.add(ReflectionHelpers.callInstanceMethod(msg, "getAttributes"));
            }
        }
    }

    private Application app;
    private Permissions permissions;
    private NotificationManager notifications;

    /** WorkManager in the app's process, its workers run by the given executor. */
    public static void startWorkManager(Application app, Executor workers) {
        // The process name matches the default process name set below, so WorkManager treats this
        // as its main process and runs work here.
        ShadowApplication.setProcessName(app.getPackageName());
        Configuration config = new Configuration.Builder().setExecutor(workers).setTaskExecutor(new SynchronousExecutor())
                .setDefaultProcessName(app.getPackageName()).build();
        // setDelegate makes WorkManager.getInstance(app) return this instance, so check() enqueues
        // into it.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        CogApplication.startMinimalAcorn(app);
        startWorkManager(app, new SynchronousExecutor());
        // Without an OTA task the power-on registration is not sent and the check ends at once.
        EventDispatcher.getInstance().unregister(TaskId.OTA);
        permissions = new Permissions();
        permissions.isOpen();
        permissions.activate();
        notifications = app.getSystemService(NotificationManager.class);
        for (String key : new String[] {"currentStartTimeMs", "platformSpecificPushTokenAge",
                "platformSpecificPushTokenReceived", "platformSpecificPushReceived"}) {
            // Each of these four keys is saved with the current server time before every test.
            new PersistedValue(key, 0L).set(SessionUtils.getServerTimeMillis()).save();
        }
    }

    @After
    public void stop() {
        permissions.close(true);
        // Clearing the delegate keeps this WorkManager from carrying into the next test, which
        // installs its own in start().
        WorkManagerImpl.setDelegate(null);
    }

    private Map<String, PermissionState> check() throws InterruptedException {
        // With both executors synchronous, the worker runs as it is enqueued; the main looper is
        // then idled for anything posted to it.
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(CogPeriodicSystemCheckWorker.class).build());
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to five seconds; a null result fails the assertion below instead of blocking
        // the test.
        Map<String, PermissionState> states = permissions.reports.poll(5, TimeUnit.SECONDS);
        assertNotNull("the states are published", states);
        return states;
    }

    @Test
    public void aMissingPermissionIsPromptedAndThePromptCancelledOnceGranted() throws Exception {
        new PersistedValue("MCME", false).set(true).save();

        Map<String, PermissionState> states = check();
        assertEquals(PermissionState.DENIED, states.get("phone"));
        // With the phone permissions missing, "phone" is DENIED and a notification with id 458937
        // is posted.
        assertNotNull(shadowOf(notifications).getNotification(458937));

        // Granting these three permissions turns "phone" to ALLOWED on the next check, and that
        // check also cancels the notification.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.ANSWER_PHONE_CALLS);
        assertEquals(PermissionState.ALLOWED, check().get("phone"));
        assertNull(shadowOf(notifications).getNotification(458937));
    }

    @Test
    public void theAndroidVersionDecidesWhichChecksRun() throws Exception {
        // With exact alarms reported as unschedulable, the exact alarm entry is DENIED and a
        // notification with id 458932 is present.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Map<String, PermissionState> states = check();
        assertEquals(PermissionState.DENIED, states.get("backgroundExactAlarms"));
        assertEquals(PermissionState.DENIED, states.get("backgroundSystemAlert"));
        assertEquals(PermissionState.ALLOWED, states.get("foregroundService"));
        assertNotNull(shadowOf(notifications).getNotification(458932));

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Q for one check; the finally block restores it even if the check
        // throws, since the static field would otherwise stay changed for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            states = check();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse("before Android 12 there is no exact alarm check", states.containsKey("backgroundExactAlarms"));
        // At Q the foreground service entry is NOTREQUIRED rather than ALLOWED, and the exact
        // alarm entry is left out of the map altogether.
        assertEquals(PermissionState.NOTREQUIRED, states.get("foregroundService"));
        assertEquals("hibernation cannot be checked before Android 11", PermissionState.UNKNOWN, states.get("appHibernationDisable"));
    }
}
