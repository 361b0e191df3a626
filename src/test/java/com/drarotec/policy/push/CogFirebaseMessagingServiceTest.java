package com.drarotec.policy.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.messages.MotionState;
import app.messages.OptInNotifier;
import app.messages.TriStateFlag;
import app.policy.task.DrivingTrackingTask;
import app.registry.PersistedValue;
import com.drarotec.policy.application.CogApplication;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class CogFirebaseMessagingServiceTest {
    private Application app;
    private CogFirebaseMessagingService service;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // The minimal core is started before the service is built, and every test runs against it
        // through AcornManager.getInstance().
        CogApplication.startMinimalAcorn(app);
        service = Robolectric.buildService(CogFirebaseMessagingService.class).create().get();
    }

    private void command(String cmd, String args) {
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message", "{\"aegis\":{\"cmd\":\"" + cmd + "\"" + args + "}}").build());
        // Work the service posts to the main looper runs here, so assertions right after a command
        // see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms on real time for up to 10 s, and fails with "timed out" if the condition
     * is still false past the deadline. It sleeps instead of idling the looper because the awaited
     * work happens on other threads.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Matches any recorded request with exactly this method and a URI containing the path. Order
     * and repeats are ignored, so an earlier request also satisfies it.
     */
    private static boolean received(ServerStandIn standIn, String method, String path) {
        for (ServerStandIn.Received request : standIn.getReceived()) {
            if (request.method.equals(method) && request.uri.contains(path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pingAndConfigReachTheServerOnlyOnceActivated() throws Exception {
        ServerStandIn standIn = ServerStandIn.start(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.trustedSocketFactory());
        AcornManager acorn = AcornManager.getInstance();
        new PersistedValue("transportProvisioningHost", "").set(standIn.getHost());
        new PersistedValue("provisioningServerToken", "").set(standIn.getProvisioningToken());
        // Provisioned state 0 makes the device start out not activated, which the first ping below
        // depends on.
        new PersistedValue("provisionedState", 0).set(0);
        acorn.start(false);
        try {
            command("ping", "");
            assertTrue(new OptInNotifier().notifyOptIn(false));
            await(() -> received(standIn, "GET", "/cfg/"));
            // The first ping arrived before opt-in. The opt-in itself causes a config GET, but no
            // ping POST may have been sent for that earlier command.
            assertFalse("not activated when it came", received(standIn, "POST", "/ping/"));

            command("ping", "");
            await(() -> received(standIn, "POST", "/ping/"));
            // Snapshotting the count means the config await needs a new request, not the /cfg/ GET
            // already recorded at opt-in.
            int configs = standIn.getReceived().size();
            command("config", "");
            await(() -> standIn.getReceived().size() > configs && received(standIn, "GET", "/cfg/"));
        } finally {
            acorn.stopAll();
            standIn.stop();
        }
    }

    @Test
    public void remoteCommandsPauseResumeAndMoveTheEngineOnlyOnAManagedDevice() {
        AcornManager acorn = AcornManager.getInstance();
        new PersistedValue("MDPCE", false).set(true);
        command("resume", "");
        // With the managed flag set, a resume on an idle engine leaves it inactive.
        assertFalse(acorn.isTaskActive());
        new PersistedValue("MDPCE", false).set(false);
        command("pause", "");
        // With the flag cleared, pause is ignored, so the task stays inactive.
        assertFalse("only a managed device takes it", acorn.isTaskActive());

        new PersistedValue("MDPCE", false).set(true);
        command("pause", "");
        // A pause with the flag set shows up as isTaskActive returning true; the resume after it
        // clears it again.
        assertTrue("paused", acorn.isTaskActive());
        command("resume", "");
        assertFalse(acorn.isTaskActive());

        command("influx", "");
        // influx and noflux store MotionState values in fluxContext. The task is still active
        // afterwards, so motion commands do not resume a pause.
        assertEquals(MotionState.MOVING.getValue(), new PersistedValue("fluxContext", 0).getInt());
        command("noflux", "");
        assertEquals(MotionState.STATIONARY.getValue(), new PersistedValue("fluxContext", 0).getInt());
        assertTrue(acorn.isTaskActive());
    }

    @Test
    public void journeysActivationAndANewTokenAreHandled() throws Exception {
        DrivingTrackingTask tracking = new DrivingTrackingTask();
        tracking.isOpen();
        // The journey commands are checked while this tracking task is open and activated. It is
        // closed in finally even when an await times out.
        tracking.activate();
        List<String> tokens = new ArrayList<>();
        // Collects the S_TOKEN extra of each activation broadcast in arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra("com.cogosense.extra.S_TOKEN"));
            }
        }, new IntentFilter("com.cogosense.action.ACTIVATE_APP_WITH_HASH"));
        try {
            command("startJourney", "");
            await(() -> new PersistedValue("drivingState", 0).getInt() == TriStateFlag.YES.getValue());
            assertNotEquals("", new PersistedValue("currentJourneyUuid", "").getString());
            command("stopJourney", "");
            await(() -> new PersistedValue("drivingState", 0).getInt() == TriStateFlag.NO.getValue());
        } finally {
            tracking.close(true);
        }

        command("activation", ",\"args\":{\"stoken\":\"s-123\"}");
        command("unknown", "");
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "{broken").build());
        // Exactly one token is seen. The unknown command and the malformed JSON message are
        // swallowed without a broadcast or an exception.
        assertEquals("[s-123]", tokens.toString());

        // A new token is stored, and both the token-age and received timestamps are set to
        // non-zero values.
        service.onNewToken("token-1");
        assertEquals("token-1", new PersistedValue("platSpecPushTok", "").getString());
        assertTrue(new PersistedValue("platformSpecificPushTokenAge", 0L).getLong() > 0);
        assertTrue(new PersistedValue("platformSpecificPushReceived", 0L).getLong() > 0);
    }
}
