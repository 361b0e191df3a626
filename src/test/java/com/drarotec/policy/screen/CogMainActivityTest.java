/*
 * Tests the main activity with its policy service bound as Android would bind it. start() creates
 * AgsService, registers its binder for bindService, sets up the activity and drains the main
 * looper. The controllers are static because stop() tears down what start() built, so every test
 * must call start(). The tests cover the home title following provisionedState, the update-check
 * work, the timed dialog's countdown and cancel, back navigation in the pager, and the admin page
 * URL built from registry values.
 */
package com.drarotec.policy.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import app.registry.PersistedValue;

import com.drarotec.policy.PlayServicesOnDevice;
import com.drarotec.policy.R;
import com.drarotec.policy.application.AgsService;
import com.drarotec.policy.application.CogApplication;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The gms.common package is instrumented so the PlayServicesOnDevice shadow can stand in for its
 * classes.
 */
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
@RunWith(RobolectricTestRunner.class)
public class CogMainActivityTest {

    private static ServiceController<AgsService> service;
    static ActivityController<CogMainActivity> screen;

    /**
     * Launches the main screen; the policy service it binds is created as Android creates it.
     */
    static CogMainActivity start() {
        service = Robolectric.buildService(AgsService.class).create();
        Context app = RuntimeEnvironment.getApplication();
        // The binder from this service instance is what the activity's bindService receives, so
        // the activity talks to the same service that stop() destroys.
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AgsService.class), service.get().onBind(null));
        screen = Robolectric.buildActivity(CogMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    @After
    public void stop() {
        // The activity is taken down before the service it is bound to.
        screen.pause().stop().destroy();
        service.destroy();
    }

    private static void broadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // LocalBroadcastManager delivers through a main-looper handler, so receivers have run only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStartShowsTheHomePageWithThePolicyState() {
        new PersistedValue("provisionedState", 0).set(0);
        CogMainActivity activity = start();
        assertTrue(activity.getApplication() instanceof CogApplication);
        TextView title = activity.findViewById(R.id.home_title);
        // With provisionedState 0 the home title reads as the activation prompt.
        assertEquals(activity.getString(R.string.home_activation), title.getText().toString());

        new PersistedValue("provisionedState", 0).set(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Changing the persisted value to 2 and idling updates the title without restarting the
        // activity.
        assertEquals(activity.getString(R.string.home_policy_active), title.getText().toString());
    }

    @Test
    public void withTheActiveServiceOnTheStartSchedulesTheUpdateCheck() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit is synchronous, so the flag is written before start() reads it.
        app.getSharedPreferences("Acorn", Context.MODE_PRIVATE).edit().putBoolean("MARE", true).commit();
        start();
        // Exactly one work entry under this unique name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.cogosense.app.update").get().size());
    }

    @Test
    public void theTimedDialogCountsDownAndACancelClosesItAndRestoresTheVolume() {
        CogMainActivity activity = start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 3 before the dialog so the cancel can be checked to restore it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ComponentName main = new ComponentName(activity, CogMainActivity.class);

        broadcast(activity, new Intent("com.aegismobility.action.TIMED_USER").setComponent(main)
                .putExtra("message", "SOS").putExtra("delay", 10000).putExtra("taskName", "AGS_TASK_TEST"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView counter = dialog.findViewById(R.id.text_countdown);
        int left = Integer.parseInt(counter.getText().toString());
        // A 10000 ms delay shows 10, or 9 if the first tick has already run.
        assertTrue(left == 9 || left == 10);
        assertEquals("SOS", ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Three seconds of looper time take the counter down by three, for example from 10 to 7,
        // so it ticks once per second.
        assertEquals(String.valueOf(left - 3), counter.getText().toString());

        broadcast(activity, new Intent("com.aegismobility.action.CANCEL_TIMED_USER").setComponent(main));
        assertFalse(dialog.isShowing());
        // The cancel broadcast closes the dialog and puts the music volume back at the 3 set
        // above.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void backFromAnotherPageReturnsToTheHomePageAndKeepsTheScreen() {
        CogMainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.container);
        pager.setCurrentItem(1);

        // Back on page 1 moves the pager to page 0 and keeps the activity open.
        activity.onBackPressed();

        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theAdminPageLoadsTheUrlBuiltFromTheRegistry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("Cogo-Acorn-Application", "teamsafer");
        new PersistedValue("TSS", "").set("127.0.0.1:8443");
        new PersistedValue("TSAURL", "").set("/t/h/admin/");
        new PersistedValue("bigAccountId", "").set("4711");

        CogMainActivity activity = start();
        WebView web = null;
        // The admin fragment is found by type among all fragments the activity holds.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof AgsAdminScreenFragment) {
                web = page.getView().findViewById(R.id.admin_webview);
            }
        }
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://127.0.0.1:8443/t/h/admin/4711?ts="));
        assertTrue(url, url.endsWith("#/adminDashboard"));
        // The load also carries an X-Aegis header.
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("X-Aegis"));
    }
}
