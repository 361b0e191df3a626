/*
 * Runs the policy and its reporting task against a local HTTPS test server and checks what reaches
 * it. Setup points the library at the server's host with its provisioning token, starts the
 * library, opts in, and waits for provisioning before opening both tasks. Teardown closes them in
 * reverse order and stops the server. The tests poll the server's list of received requests
 * through await.
 */
package app.solrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import acorn.core.SystemEvent;
import app.config.EventChannel;
import app.event.DrivingPolicyTask;
import app.event.EventType;
import app.event.Measurement;
import app.messages.OptInNotifier;
import app.messages.TriStateFlag;
import app.registry.PersistedValue;
import app.registry.Registry;
import app.task.EventDispatcher;
import app.task.TaskId;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PolicyEventsReportTest {
    private ServerStandIn standIn;
    private AcornManager acorn;
    private DrivingPolicyTask reporter;
    private DrivingPolicy policy;

    @Before
    public void start() throws Exception {
        standIn = ServerStandIn.start(0);
        // This affects HttpsURLConnection instances created afterwards, so it must come before the
        // library starts talking to the server.
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.trustedSocketFactory());
        acorn = AcornManager.init(RuntimeEnvironment.getApplication());
        Registry.getInstance().reset(true);
        new PersistedValue("transportProvisioningHost", "").set(standIn.getHost());
        new PersistedValue("provisioningServerToken", "").set(standIn.getProvisioningToken());
        acorn.start(false);
        assertTrue(new OptInNotifier().notifyOptIn(false));
        // Provisioning happens asynchronously after start, so the tasks are opened only once
        // provisionedState reads 2.
        await(() -> new PersistedValue("provisionedState", 0).getInt() == 2);

        reporter = new DrivingPolicyTask();
        assertTrue(reporter.isOpen() && reporter.activate());
        policy = new DrivingPolicy(new RecordingSink());
        assertTrue(policy.isOpen() && policy.activate());
    }

    @After
    public void stop() {
        policy.close(true);
        reporter.close(true);
        acorn.stopAll();
        standIn.stop();
    }

    @Test
    public void aPassengerReportedByThePolicyReachesTheServer() {
        new PersistedValue("drivingState", 0).set(TriStateFlag.YES.getValue());
        policy.onEvent(new SystemEvent(policy, "com.drarotec.event.device.locked"));
        policy.handleUnknownMessage(TaskId.ANON, new DrivingPolicy.PassengerEvent());

        // Scans every received request for a reporting URI whose body names the passenger, so
        // unrelated requests do not disturb the check.
        await(() -> {
            for (ServerStandIn.Received request : standIn.getReceived()) {
                if (request.uri.contains("/rep/") && request.body.contains("\"passenger\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anSosAlertSendsItsConditionOnce() {
        assertTrue(EventDispatcher.getInstance().send(EventChannel.EVENTS, new Measurement(EventType.SOS_ALERT), TaskId.ANON));
        // The rollover's condition goes out after all conditions of the alert.
        assertTrue(EventDispatcher.getInstance().send(EventChannel.EVENTS, new Measurement(EventType.ROLL_OVER), TaskId.ANON));

        await(() -> received("\"dvn\":\"rollover\"") == 1);
        // Exactly one sos body must have arrived, so a duplicated condition fails the test.
        assertEquals(1, received("\"dvn\":\"sos\""));
    }

    /**
     * Counts requests whose body contains the text anywhere, not only bodies equal to it.
     */
    private long received(String text) {
        return standIn.getReceived().stream().filter(request -> request.body.contains(text)).count();
    }

    /**
     * Polls every 50 ms on the wall clock and fails with "timed out" once 15 s pass. An interrupt
     * becomes an AssertionError, so the test fails rather than carrying on.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
