package com.drarotec.policy.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import acorn.core.SessionUtils;
import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.messages.OptInNotifier;
import app.messages.TriStateFlag;
import app.registry.PersistedValue;
import app.registry.Registry;
import app.sensors.SensorHub;
import app.solrarix.DrivingPolicy;
import app.util.ResponseHolder;
import com.drarotec.policy.R;
import com.drarotec.policy.application.AgsService;
import com.drarotec.policy.application.CogApplication;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class CogTransparentCurtainServiceTest {
    private Application app;
    private ServerStandIn standIn;
    private AcornManager acorn;
    private DrivingPolicy policy;
    private ServiceController<AgsService> ags;
    /**
     * Set only by start(); teardown destroys it only while the service reports running.
     */
    private ServiceController<CogTransparentCurtainService> curtain;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = ServerStandIn.start(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.trustedSocketFactory());
        acorn = CogApplication.startMinimalAcorn(app);
        Registry.getInstance().reset(true);
        new PersistedValue("transportProvisioningHost", "").set(standIn.getHost());
        new PersistedValue("provisioningServerToken", "").set(standIn.getProvisioningToken());
        // Curtain mode 3, the overlay, which needs the overlay permission.
        new PersistedValue("OMCE", 1).set(3);
        // Enables SOS, which is why the SOS section of the menu is visible.
        new PersistedValue("MSOSE", false).set(true);
        ShadowSettings.setCanDrawOverlays(true);
        ags = Robolectric.buildService(AgsService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AgsService.class), ags.get().onBind(null));
        // Provisioning starts the policy client, which hands the policy's curtain requests to the service.
        SessionUtils.markProvisioned();
    }

    @After
    public void stop() {
        // The finish test has already destroyed the service, so it is destroyed here only while it
        // is still running.
        if (CogTransparentCurtainService.isRunning()) {
            curtain.destroy();
        }
        ags.destroy();
        // Only raiseCurtain creates a policy, so other tests leave it null.
        if (policy != null) {
            policy.close(true);
        }
        acorn.stopAll();
        standIn.stop();
    }

    /** The policy sees a drive start and asks for the curtain; the service starts with its request. */
    private View raiseCurtain() {
        policy = new DrivingPolicy(SensorHub.getInstance());
        assertTrue(policy.isOpen());
        new PersistedValue("drivingState", 0).set(TriStateFlag.YES.getValue());
        Intent request = shadowOf(app).getNextStartedService();
        // The policy may start other services first; the queue is read until the curtain service's
        // intent turns up.
        while (!request.getComponent().getClassName().equals(CogTransparentCurtainService.class.getName())) {
            request = shadowOf(app).getNextStartedService();
        }
        return start(request);
    }

    private View start(Intent request) {
        // Starts the service with no flags and start id 1, then idles so the overlay is built and
        // attached before getView.
        curtain = Robolectric.buildService(CogTransparentCurtainService.class, request).create().startCommand(0, 1);
        idle();
        return curtain.get().getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean inWindowManager(View view) {
        WindowManager windowManager = (WindowManager) curtain.get().getSystemService(WindowManager.class);
        // True while the view is still among those the shadow window manager holds, which is how
        // the overlay's removal is checked.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(view);
    }

    @Test
    public void aDriveStartRaisesTheOverlayWhoseButtonOpensTheMenu() {
        View overlay = raiseCurtain();

        assertTrue(CogTransparentCurtainService.isRunning());
        assertTrue(inWindowManager(overlay));
        View menu = overlay.findViewById(R.id.container);
        assertEquals(View.GONE, menu.getVisibility());

        // The view with id 1 is the button that toggles the menu; tapSos and the emergency test
        // open the menu the same way.
        overlay.findViewById(1).performClick();

        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.msose_container).getVisibility());
        assertEquals("the policy asked for no emergency button", View.GONE, overlay.findViewById(R.id.emergency_container).getVisibility());
        // No emergency number came with the policy's request, so that section is hidden. In a
        // drive the end-of-trip section is shown.
        assertEquals("stopped in a drive, the policy offers its end", View.VISIBLE, overlay.findViewById(R.id.eot_container).getVisibility());

        overlay.findViewById(R.id.eot_menu_fab).performClick();
        // Ending the trip makes the service stop itself.
        assertTrue("the end of drive goes to the policy and the curtain stops", shadowOf(curtain.get()).isStoppedBySelf());
    }

    @Test
    public void sosCountsDownThenSendsTheStoredLocationAndShowsTheServersAnswer() {
        new PersistedValue("reportLatitude", 0).set(49282700);
        new PersistedValue("reportLongitude", 0).set(-123120700);
        // The device registers first so a transport session exists when the alert is sent.
        register();
        View overlay = raiseCurtain();

        AlertDialog countdown = tapSos(overlay);
        // Eleven seconds of looper time run the countdown out and trigger the send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertFalse("the countdown ran out", countdown.isShowing());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.report_submit)));
        // The answer can come back before the submit toast is posted; either order shows both.
        await(() -> ShadowToast.showedToast(app.getString(R.string.report_successful)));
        String alert = alertSent();
        assertTrue(alert, alert.contains("\"lt\":49282700") && alert.contains("\"ln\":-123120700"));
    }

    @Test
    public void sosCancelledDuringTheCountdownSendsNothing() {
        register();
        View overlay = raiseCurtain();

        AlertDialog countdown = tapSos(overlay);
        // The negative button ends the countdown early; the toast reports the alert as
        // unavailable.
        countdown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(countdown.isShowing());
        assertEquals(app.getString(R.string.report_unavailable), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Even after the countdown's full time has passed, no /sendnotice/ request was made.
        assertEquals(null, alertSent());
    }

    @Test
    public void aCountdownCancelledAtTenSecondsLeftIsCancelled() {
        // No policy here: the timed dialog is raised directly through AgsService on a service
        // started with a plain intent.
        start(new Intent(app, CogTransparentCurtainService.class));
        // A one-element array lets the anonymous callback record its outcome.
        String[] outcome = {null};
        AgsService.getInstance().showTimedUserActivity("Send an alert?", 20000, CogTransparentCurtainService.class,
                new ResponseHolder() {
                    @Override
                    public void run() {
                        // The callback sees ERROR_KEY set when the countdown was cancelled, and
                        // not set when it ran out.
                        outcome[0] = hasValue(ERROR_KEY) ? "cancelled" : "completed";
                    }
                });
        idle();
        AlertDialog countdown = (AlertDialog) ShadowDialog.getLatestDialog();
        // 9500 ms into a 20000 ms delay leaves about ten seconds; a cancel there still counts as a
        // cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));

        countdown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(countdown.isShowing());
        assertEquals("cancelled", outcome[0]);
    }

    @Test
    public void theEmergencyButtonAsksFirstThenCallsTheNumber() {
        // With CALL_PHONE granted, confirming starts ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        View overlay = start(new Intent(app, CogTransparentCurtainService.class)
                .putExtra("com.cogosense.screen.extra.EMERGENCY_NUMBER", "5550911"));
        // Empties the queue of started activities so later checks see only what the taps cause.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // activities started before the tap
        }
        overlay.findViewById(1).performClick();

        overlay.findViewById(R.id.emergency_menu_fab).performClick();
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirmation.isShowing());
        // Tapping the emergency button only asks; nothing is started before the confirmation.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call's data is "tel:" followed by the number from the intent extra.
        assertEquals("tel:5550911", call.getDataString());
    }

    @Test
    public void finishCurtainScreenRemovesTheOverlay() {
        View overlay = start(new Intent(app, CogTransparentCurtainService.class));

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.cogosense.screen.action.FINISH_CURTAIN_SCREEN"));
        idle();
        // The broadcast makes the service stop itself. The view leaves the window manager only
        // once the controller destroys the service.
        assertTrue(shadowOf(curtain.get()).isStoppedBySelf());
        curtain.destroy();

        assertFalse(inWindowManager(overlay));
        assertFalse(CogTransparentCurtainService.isRunning());
    }

    /** The device registers with the server, as at power on. */
    private void register() {
        new OptInNotifier().notifyOptIn(false);
        await(() -> !new PersistedValue("transportSessionID", "").getString().isEmpty());
    }

    /** Opens the menu and taps SOS; returns the countdown dialog. */
    private static AlertDialog tapSos(View overlay) {
        overlay.findViewById(1).performClick();
        overlay.findViewById(R.id.msose_menu_fab).performClick();
        idle();
        AlertDialog countdown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(countdown.isShowing());
        return countdown;
    }

    /** The body of the alert the server received, or null. */
    private String alertSent() {
        // Returns the body of the first recorded request whose URI contains /sendnotice/, whatever
        // its method.
        for (ServerStandIn.Received request : standIn.getReceived()) {
            if (request.uri.contains("/sendnotice/")) {
                return request.body;
            }
        }
        return null;
    }

    /**
     * Unlike a sleep loop, this advances the main looper by 100 ms per round, so toasts and
     * callbacks posted after the server's answer run. It fails once 10 s of real time have passed.
     */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
