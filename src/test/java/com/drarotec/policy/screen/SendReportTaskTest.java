/*
 * Robolectric end-to-end test that the SOS button sends an alert. Before each test a ServerStandIn
 * is started and HTTPS connections are set to trust it. The test registers the device with that
 * server, then drives the SOS countdown screen. Because requests run on other threads, await polls
 * a condition while moving the clock and the main looper forward.
 */
package com.drarotec.policy.screen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import acorn.core.AcornManager;
import app.messages.OptInNotifier;
import app.registry.PersistedValue;

import com.drarotec.policy.PlayServicesOnDevice;
import com.drarotec.policy.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class SendReportTaskTest {
    private ServerStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = ServerStandIn.start(0);
        // Every HttpsURLConnection opened after this uses the socket factory that ServerStandIn
        // supplies.
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.trustedSocketFactory());
    }

    @After
    public void stop() {
        new CogMainActivityTest().stop();
        // Acorn components started by the test are stopped before the server goes away.
        AcornManager.getInstance().stopAll();
        standIn.stop();
    }

    /** Whether the stand-in received a request whose address holds this path. */
    public static boolean received(ServerStandIn standIn, String path) {
        // A request counts if its URI contains path anywhere, not only if it matches exactly.
        for (ServerStandIn.Received request : standIn.getReceived()) {
            if (request.uri.contains(path)) {
                return true;
            }
        }
        return false;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 200 times. Each round moves the system clock a second, runs due main-looper
        // tasks and sleeps 50 ms of real time so other threads can progress, which comes to about
        // 10 seconds of real time at most.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if the condition is still false after the final idle.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theSosButtonSendsTheAlertWhenItsCountdownEnds() throws Exception {
        CogMainActivity activity = CogMainActivityTest.start();
        new PersistedValue("transportProvisioningHost", "").set(standIn.getHost());
        new PersistedValue("provisioningServerToken", "").set(standIn.getProvisioningToken());
        new PersistedValue("reportLatitude", 0).set(492827000);
        new PersistedValue("reportLongitude", 0).set(-1231207000);
        activity.getAppState().start(false);
        // The device registers with the server at power on.
        new OptInNotifier().notifyOptIn(false);
        // Registration counts as done once a transport session ID has been stored.
        await(() -> !new PersistedValue("transportSessionID", "").getString().isEmpty());

        activity.findViewById(R.id.fab_sos).performClick();
        // The SOS click starts the countdown activity, and its intent is handed to the running
        // screen as a new intent.
        Intent timed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CogMainActivityTest.screen.newIntent(timed);
        // Runs 11 seconds of main-looper time, long enough for the countdown to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        // The answer's toast follows the request the server received.
        await(() -> received(standIn, "/sendnotice/") && ShadowToast.showedToast(activity.getString(R.string.alert_delivered)));
    }
}
