/*
 * Runs the engine against a local ServerStandIn over HTTPS. Opting in drives provisioning,
 * registration and configuration in that order, and a request that failed while the server was
 * down is sent again after the retry delay. Setup stores the server's host and token before start,
 * and await polls for up to ten seconds because the engine works on its own threads.
 */
package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import app.registry.PersistedValue;
import app.registry.Registry;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class OtaTaskTest {
    private ServerStandIn standIn;
    private AcornManager acorn;

    @Before
    public void startStandInAndEngine() throws Exception {
        standIn = ServerStandIn.start(0);
        // The server's socket factory becomes the HTTPS default so the engine's connections can
        // reach it.
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.trustedSocketFactory());
        acorn = AcornManager.init(RuntimeEnvironment.getApplication());
        // The registry is reset before the host and token are stored, so the engine starts with
        // exactly those values.
        Registry.getInstance().reset(true);
        new PersistedValue("transportProvisioningHost", "").set(standIn.getHost());
        new PersistedValue("provisioningServerToken", "").set(standIn.getProvisioningToken());
        acorn.start(false);
    }

    @After
    public void stop() {
        acorn.stopAll();
        standIn.stop();
    }

    @Test
    public void registrationIsProvisionedRegisteredAndConfigured() {
        standIn.putConfig("OPOI", "600");

        assertTrue(new OptInNotifier().notifyOptIn(false));

        // Configuration comes last, so OPOI reading 600 means all three requests have run.
        await(() -> new PersistedValue("OPOI", 0).getInt() == 600);
        assertEquals(standIn.getHost(), new PersistedValue("TSIPAA", "").getString());
        // provisionedState reaches 2, TSIPAA holds the server's host, and transportSessionID holds
        // its session id.
        assertEquals(2, new PersistedValue("provisionedState", 0).getInt());
        assertEquals(standIn.getSessionId(), new PersistedValue("transportSessionID", "").getString());
        List<String> paths = paths();
        // A GET under /K/j/ce/ comes first, then the registration POST, whose body carries stl,
        // then the config GET.
        assertTrue(paths.toString(), paths.get(0).startsWith("GET /K/j/ce/"));
        assertTrue(paths.toString(), paths.get(1).startsWith("POST /K/j/ce/reg/"));
        assertTrue(paths.toString(), paths.get(2).startsWith("GET /A/j/pe/cfg/"));
        assertTrue(standIn.getReceived().get(1).body.contains("\"stl\""));
    }

    @Test
    public void aFailedRequestIsSentAgainAfterTheRetryDelay() {
        // With the server down the first attempt still arrives and fails; await waits for exactly
        // that one request.
        standIn.setAvailable(false);
        assertTrue(new OptInNotifier().notifyOptIn(false));
        await(() -> standIn.getReceived().size() == 1);

        standIn.setAvailable(true);

        // Each poll moves the shadowed clock one second, so the retry delay passes without real
        // waiting.
        await(() -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return new PersistedValue("provisionedState", 0).getInt() == 2;
        });
        // The resent request has the same method and path as the one that failed.
        assertEquals(paths().get(0), paths().get(1));
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (ServerStandIn.Received request : standIn.getReceived()) {
            paths.add(request.method + " " + request.uri);
        }
        return paths;
    }

    /**
     * Polls every 20 ms on the wall clock and fails after 10 s; an interrupt becomes an
     * AssertionError.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
