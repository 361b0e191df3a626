/*
 * Robolectric tests of CogAppUpdateWorker. Setup starts the minimal Acorn runtime and a
 * WorkManager with a synchronous executor, and has the Play Core factory return a
 * FakeAppUpdateManager the test controls. It also reports AgsService as a started running service
 * and saves MAUE as 2. check enqueues the worker and idles the main looper; tests then look at
 * notification 12345 and at the APP_UPDATE broadcasts a local receiver has caught. A flexible
 * update leads to a notice that a later no-update run removes, while an immediate update is
 * broadcast instead.
 */
package com.drarotec.policy.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import app.registry.PersistedValue;
import com.drarotec.policy.application.AgsService;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.application.CogPeriodicSystemCheckWorkerTest;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * instrumentedPackages lets Robolectric apply the factory shadow to the Play Core appupdate
 * classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class, shadows = CogAppUpdateWorkerTest.ShadowAppUpdateManagerFactory.class,
        instrumentedPackages = "com.google.android.play.core.appupdate")
public class CogAppUpdateWorkerTest {
    /** Play's update service is an app store's: the library's own fake answers for it, "no update" until a test sets one. */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        /**
         * Static because create is static; each test's setup replaces it, so no update state
         * carries over between tests.
         */
        static FakeAppUpdateManager store;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            // Every create call returns this one store, so the worker sees whatever update state
            // the test has set.
            return store;
        }
    }

    private Application app;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        CogApplication.startMinimalAcorn(app);
        // The synchronous executor runs enqueued work at once on the calling thread, so check sees
        // the worker's effects when it returns.
        CogPeriodicSystemCheckWorkerTest.startWorkManager(app, new SynchronousExecutor());
        ShadowAppUpdateManagerFactory.store = new FakeAppUpdateManager(app);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AgsService.class);
        running.started = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        new PersistedValue("MAUE", 0, true).set(2).save();
        // Records the action of each APP_UPDATE intent sent through LocalBroadcastManager, in
        // order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.aegismobility.action.APP_UPDATE"));
    }

    @After
    public void stop() {
        // Clears the WorkManager instance set in setup, so the next test starts its own.
        WorkManagerImpl.setDelegate(null);
    }

    private void check() {
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(CogAppUpdateWorker.class).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object updateNotification() {
        // Null when no notification with id 12345 is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12345);
    }

    @Test
    public void anUpdateThatCannotRunNowIsNotifiedAndNoUpdateCancelsTheNotice() {
        ShadowAppUpdateManagerFactory.store.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        check();
        assertNotNull("immediate updates (MAUE 2) are not allowed for it", updateNotification());

        ShadowAppUpdateManagerFactory.store.setUpdateNotAvailable();
        check();
        // The no-update run removes the earlier notice, and neither run broadcasts.
        assertNull(updateNotification());
        assertEquals(0, broadcasts.size());
    }

    @Test
    public void anAvailableUpdateIsHandedToTheMainScreen() {
        ShadowAppUpdateManagerFactory.store.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        check();
        // Exactly one broadcast and no notification.
        assertEquals(Collections.singletonList("com.aegismobility.action.APP_UPDATE"), broadcasts);
        assertNull(updateNotification());
    }
}
