/*
 * Drives manual enrollment end to end under Robolectric. Each test starts a fresh test server,
 * points HTTPS and the provisioning host at it, binds AgsService and brings CogMainActivity up
 * before any step runs. The happy path presses through the main screen, the enrollment chooser and
 * the manual wizard. It then polls with await until provisioning, registration, the stored account
 * fields and a periodic check report all show, either on the server or in persisted values. stop
 * tears down the activity, then the server, then the WorkManager delegate.
 */
package com.drarotec.policy.onboard;

import static com.drarotec.policy.screen.SendReportTaskTest.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import acorn.core.LibraryLoader;

import app.registry.PersistedValue;
import app.registry.Registry;

import com.drarotec.policy.PlayServicesOnDevice;
import com.drarotec.policy.R;
import com.drarotec.policy.application.AgsService;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.application.CogPeriodicSystemCheckWorker;
import com.drarotec.policy.application.CogPeriodicSystemCheckWorkerTest;
import com.drarotec.policy.screen.CogMainActivity;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ServerStandIn;

/** The manual enrollment, from the main screen's activation page to the server stand-in and after. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class, shadows = PlayServicesOnDevice.class,
        instrumentedPackages = "com.google.android.gms.common")
public class ManualEnrollmentTest {
    /**
     * Started anew in start and stopped in stop; tests seed it with enrollment tokens and config,
     * and read back the requests it received.
     */
    private ServerStandIn server;
    private Application app;
    private ActivityController<CogMainActivity> main;
    /**
     * Reads the persisted provisionedState with default 0; a non-zero value is what the tests
     * treat as enrolled.
     */
    private final PersistedValue provisioned = new PersistedValue("provisionedState", 0);
    /**
     * The first six characters of a random UUID are always hex digits, so each run gets a fresh
     * code, email and Android id.
     */
    private final String code = UUID.randomUUID().toString().substring(0, 6);

    @Before
    public void start() throws Exception {
        server = ServerStandIn.start(0);
        // Every later HttpsURLConnection uses the server's socket factory, so the app's HTTPS
        // requests can reach the test server.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustedSocketFactory());
        // Stored before the main screen is built at the end of this method, so the host is in
        // place when the screen starts.
        new PersistedValue("transportProvisioningHost", "").set(server.getHost());
        app = RuntimeEnvironment.getApplication();
        // The active service is on, so the main screen schedules the periodic system check.
        app.getSharedPreferences("Acorn", 0).edit().putBoolean("MARE", true).commit();
        // A device has an Android id, Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-" + code);
        // Robolectric does not start bound services by itself, so the created service's binder is
        // registered and any bindService to AgsService receives it.
        AgsService service = Robolectric.buildService(AgsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AgsService.class), service.onBind(null));
        // setup drives the main screen through create, start and resume; the idle then runs what
        // it posted, so tests begin from its settled state.
        main = Robolectric.buildActivity(CogMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // The screen is taken down before the server stops; clearing the WorkManager delegate
        // keeps an instance set up in one test from reaching the next.
        main.pause().stop().destroy();
        server.stop();
        WorkManagerImpl.setDelegate(null);
    }

    /** Presses the button and opens the screen that it starts. */
    private static <T extends Activity> T press(Activity screen, String label, Class<T> next) {
        // Finds the button by its visible label anywhere in the window, clicks it, and idles so
        // the click's handlers and any activity start have run.
        OnboardWizardsTest.button(screen.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null class means nothing is opened; otherwise the intent the screen just started is
        // built, set up and returned as the next activity.
        return next == null ? null : Robolectric.buildActivity(next, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /**
     * Takes the same steps as the happy path, but straight from the wizard: it shows page 1 of the
     * ViewPager, types email and code, and calls onDonePressed directly instead of pressing DONE.
     */
    private void enroll(String typedCode) {
        CogAppManualOnboard wizard = Robolectric.buildActivity(CogAppManualOnboard.class).setup().get();
        ((ViewPager) wizard.findViewById(0x00a1)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) wizard.findViewById(R.id.txtEmail)).setText("driver." + code + "@example.com");
        ((EditText) wizard.findViewById(R.id.txtCode)).setText(typedCode);
        wizard.onDonePressed(null);
    }

    /** The requests run on background threads and answer on the main thread. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (roughly 10 seconds); each pass idles the main looper
        // so answers posted there run before the next check.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Evaluated once more, so a condition met on the last pass still counts as true.
        return done.getAsBoolean();
    }

    /**
     * The future's get throws checked exceptions; wrapping them in AssertionError lets this be
     * called inside a BooleanSupplier lambda.
     */
    private WorkInfo.State state(UUID work) {
        try {
            return WorkManager.getInstance(app).getWorkInfoById(work).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void fromTheActivationPageTheDeviceEnrollsThenRegistersReportsAndIsConfigured() throws Exception {
        // The server learns the code before the submit; the failing test below skips this step.
        server.addEnrollmentToken(code);
        // Read back later as the persisted OPOI value 600, which shows the configuration reached
        // the device.
        server.putConfig("OPOI", "600");
        CogMainActivity screen = main.get();
        TextView title = screen.findViewById(R.id.home_title);
        // Before enrollment the main screen's title is the activation text.
        assertEquals(screen.getString(R.string.home_activation), title.getText().toString());

        // Pressing the main screen's enroll button opens the enrollment chooser.
        CogAppOnboard chooser = press(screen, screen.getString(R.string.enroll), CogAppOnboard.class);
        ((RadioButton) ((RadioGroup) chooser.findViewById(R.id.enrollment_options)).getChildAt(5)).setChecked(true);
        // With the radio option at index 5 checked, the chooser's enroll button opens the manual
        // wizard.
        CogAppManualOnboard wizard = press(chooser, chooser.getString(R.string.enroll), CogAppManualOnboard.class);
        ((ViewPager) wizard.findViewById(0x00a1)).setCurrentItem(1);
        ((EditText) wizard.findViewById(R.id.txtEmail)).setText("driver." + code + "@example.com");
        // The first DONE has an email but no code, so the wizard answers with the submit_policy
        // toast.
        press(wizard, "DONE", null);
        assertEquals(wizard.getString(R.string.submit_policy), ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(R.id.txtCode)).setText(code);
        // A re-registration needs more than a second since the device started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second DONE carries the code the server knows.
        press(wizard, "DONE", null);

        // Enrollment counts as done once provisionedState turns non-zero; by then the title must
        // show the active policy.
        assertTrue(await(provisioned::isNonZero));
        assertEquals(screen.getString(R.string.home_policy_active), title.getText().toString());
        // The policy client starts the engine, whose configuration loader asks for the registration.
        assertTrue(await(() -> received(server, "/reg/") && new PersistedValue("OPOI", 0).getInt() == 600));
        // The account that the submit enrolled stays: its email ends the provision request's path
        // and goes in the registration, and no empty ad id is sent.
        assertTrue(received(server, "/driver@" + code + "?"));
        // Every recorded request is checked: none may carry an empty adid parameter, and any
        // registration body must name the enrolled email.
        for (ServerStandIn.Received request : server.getReceived()) {
            assertFalse(request.uri, request.uri.contains("adid=&"));
            assertTrue(request.body, !request.uri.contains("/reg/") || request.body.contains("\"email\":\"driver@" + code + "\""));
        }
        // The record keeps the enrolled bai, email and token, and the registry the typed email.
        JsonObject account = new JsonObject(LibraryLoader.getLibrary().getSerial());
        assertEquals("account-" + code, account.getString("bai"));
        assertEquals("driver@" + code, account.getString("email"));
        assertEquals(server.getProvisioningToken(), account.getString("token"));
        assertEquals("driver." + code + "@example.com", Registry.getInstance().getString("email"));

        // The periodic system check reports the permissions.
        CogPeriodicSystemCheckWorkerTest.startWorkManager(app, Executors.newSingleThreadExecutor());
        // A one-time request runs the same worker class as the periodic check, so the test does
        // not wait for a period to pass.
        OneTimeWorkRequest check = new OneTimeWorkRequest.Builder(CogPeriodicSystemCheckWorker.class).build();
        WorkManager.getInstance(app).enqueue(check);
        // Passes only when the report path has reached the server and the work has ended
        // SUCCEEDED.
        assertTrue(await(() -> received(server, "/A/j/pe/rep/") && state(check.getId()) == WorkInfo.State.SUCCEEDED));
    }

    @Test
    public void aCodeTheServerDoesNotKnowIsShownAsAnError() throws Exception {
        // No token was added, so the server does not know this code.
        enroll(code);
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(provisioned.isNonZero());
        // Exactly one request reached the server: the refused enrollment, with nothing after it.
        assertEquals(1, server.getReceived().size());
    }
}
