/*
 * Robolectric tests of CogMonitorService, which serves profile connections over a loopback socket.
 * The first test connects a ProfileClient and checks the three status lines sent on connect. It
 * then routes a registry request and its answer through a MonitorDispatcher and checks that local
 * broadcasts are pushed to the client as lines. The second opens a raw socket, drops it with a
 * reset and waits for every ProfileConnection thread to end. The third fakes the companion's
 * content provider cursor to check ActivationHelper.isRegistered.
 */
package com.drarotec.policy.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.activation.ActivationHelper;
import app.monitor.ConnectionListener;
import app.monitor.MonitorDispatcher;
import app.monitor.MonitorHandlerAdapter;
import app.monitor.ProfileClient;
import app.registry.ConfigValue;
import app.registry.Registry;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.application.CogRegistryContentProvider;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import json.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;

@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class CogMonitorServiceTest {
    /**
     * Holds every raw line the client receives, in arrival order; next() and the registry answer
     * both take from it.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Holds the registry maps that the dispatcher hands to onRegistryValues.
     */
    private final BlockingQueue<HashMap> values = new LinkedBlockingQueue<>();

    /** The next lines, keyed by operation and provider. */
    private HashMap<String, String> next(int count) throws InterruptedException {
        HashMap<String, String> pushed = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String line = lines.poll(5, TimeUnit.SECONDS);
            assertNotNull(line);
            JsonObject message = new JsonObject(line);
            JsonObject data = message.getObject("data");
            // The key joins the operation "o" and the data's provider, so a notificationStatus
            // line for provider app is stored as notificationStatusapp. By the assertions, a line
            // without a provider is stored under its operation alone. A later line with the same
            // key replaces the earlier one.
            pushed.put(message.getString("o") + data.optString("provider"), data.toString());
        }
        return pushed;
    }

    @Test
    public void theProfileServerAnswersRegistryRequestsAndPushesStatusLines() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CogApplication.startMinimalAcorn(app);
        Registry.getInstance().putBoolean("MARE", true);
        Robolectric.setupContentProvider(CogRegistryContentProvider.class, "com.cogosense.acorn");
        ServiceController<CogMonitorService> service = Robolectric.buildService(CogMonitorService.class).create();
        ProfileClient client = new ProfileClient(new ConnectionListener() {
            public void onConnected() { }
            public void onDisconnected() { }
            public void onLine(String line) { lines.add(line); }
            public void onStopped() { }
        });
        MonitorDispatcher workProfile = new MonitorDispatcher(client, new MonitorHandlerAdapter() {
            public void onKeys(String requestId, String[] keys) { }
            public void onRegistryValues(String requestId, HashMap registryValues) { values.add(registryValues); }
        });
        client.startClient();
        try {
            // On connect the service sends three lines: the device admin status and the
            // notification status for providers app and ancs.
            HashMap<String, String> connected = next(3);
            assertEquals("{\"enabled\":false}", connected.get("deviceAdminStatus"));
            assertEquals("{\"provider\":\"app\",\"enabled\":false}", connected.get("notificationStatusapp"));
            assertTrue(connected.containsKey("notificationStatusancs"));

            workProfile.sendRequest("registry", MonitorMessages.registerRequest(new String[] {"MARE", "unknown"}));
            // The answer arrives as a raw line on the client; dispatchIncoming passes it to the
            // dispatcher, which calls onRegistryValues.
            String ack = lines.poll(5, TimeUnit.SECONDS);
            workProfile.dispatchIncoming(ack);
            HashMap registry = values.poll(5, TimeUnit.SECONDS);
            // Unlike the content provider, which returns a row of type 0 for an unknown key, the
            // monitor's answer leaves the key out.
            assertEquals("the unknown key is left out", 1, registry.size());
            assertTrue(((ConfigValue) registry.get("MARE")).getBoolValue());

            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.cogosense.action.DEVICE_ADMIN_ENABLED"));
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.cogosense.policy.NOTIFY_CALL_IN")
                    .putExtra("com.cogosense.policy.NOTIFY_CALL_IN.callingAddress", "+15550100"));
            // The text broadcast carries its sender under the NOTIFY_CALL_IN.originatingAddress
            // extra key, the same key the notification listener test reads.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.cogosense.policy.NOTIFY_TEXT_IN")
                    .putExtra("com.cogosense.policy.NOTIFY_CALL_IN.originatingAddress", "Alice"));
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.cogosense.notifications.allowed"));
            // LocalBroadcastManager delivers on the main looper, so idling it lets the service
            // receive the four broadcasts before their lines are awaited.
            shadowOf(Looper.getMainLooper()).idle();
            HashMap<String, String> pushed = next(4);
            assertEquals("{\"enabled\":true}", pushed.get("deviceAdminStatus"));
            assertEquals("{\"callingAddress\":\"+15550100\"}", pushed.get("incomingCallNotification"));
            assertEquals("{\"originatingAddress\":\"Alice\"}", pushed.get("incomingTextNotification"));
            assertEquals("{\"provider\":\"app\",\"enabled\":true}", pushed.get("notificationStatusapp"));
        } finally {
            // Stopping the client and destroying the service in finally runs even when an
            // assertion fails, so neither is left running into later tests.
            client.stopClient();
            service.destroy();
        }
    }

    @Test
    public void aClientWhoseConnectionBreaksIsLetGo() throws Exception {
        CogApplication.startMinimalAcorn(RuntimeEnvironment.getApplication());
        ServiceController<CogMonitorService> service = Robolectric.buildService(CogMonitorService.class).create();
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), 41256)) {
            // The service writes at least one line on connect, so reading it shows the connection
            // was accepted.
            assertNotNull(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
            // closed at once with a reset, as a dropped link ends
            client.setSoLinger(true, 0);
            client.close();
            // Polls up to 500 times at 10 ms, about five seconds, for the connection thread to
            // end.
            for (int i = 0; i < 500 && clientThreads() > 0; i++) {
                Thread.sleep(10);
            }
            assertEquals(0, clientThreads());
        } finally {
            service.destroy();
        }
    }

    private static long clientThreads() {
        // Counts live threads in the whole JVM whose class simple name is ProfileConnection.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getSimpleName().equals("ProfileConnection")).count();
    }

    @Test
    public void theCompanionIsRegisteredWhenItsFirstColumnSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow resolver answers queries on this URI with a cursor whose registered column is
        // index 0 and whose getInt returns 1 for any column.
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://com.cogosense.cogobee/registered"), new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return "registered".equals(column) ? 0 : -1; }
            public int getInt(int column) { return 1; }
            public void close() { }
        });
        // As the test name states, a first column of 1 counts as registered.
        assertTrue(ActivationHelper.isRegistered(app));
    }
}
