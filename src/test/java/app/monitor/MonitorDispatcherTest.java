/*
 * Round-trips each monitor operation through two MonitorDispatchers. sender writes requests and
 * acks as text lines into a list, and receiver decodes each line and calls the shared
 * MonitorHandler, which records what it heard. The checks show that each operation's data survives
 * encoding, that a registry ack brings values back while an admin-status ack is dropped, and that
 * malformed, unknown or incomplete lines never reach the handler.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import acorn.core.LibraryLoader;
import app.registry.ConfigValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import json.JsonArray;
import json.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitorDispatcherTest {
    /**
     * lines collects what sender writes; heard collects each handler call as request id, operation
     * and data in one string.
     */
    private final List<String> lines = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();

    private final MonitorHandler handler = new MonitorHandler() {
        public void onKeys(String requestId, String[] keys) { heard.add(requestId + " keys " + String.join(",", keys)); }
        public void onDeviceAdminStatus(String requestId, boolean enabled) { heard.add(requestId + " admin " + enabled); }
        public void onIncomingText(String requestId, String address) { heard.add(requestId + " text " + address); }
        // Reports MARE's boolean and the map size, so the test sees how many entries were decoded.
        public void onRegistryValues(String requestId, HashMap values) {
            heard.add(requestId + " values " + ((ConfigValue) values.get("MARE")).getBoolValue() + " " + values.size());
        }
        public void onNotificationStatus(String requestId, String status, boolean flag) { heard.add(requestId + " notifications " + status + " " + flag); }
        public void onIncomingCall(String requestId, String address) { heard.add(requestId + " call " + address); }
    };

    private final MonitorDispatcher sender = new MonitorDispatcher(lines::add, handler);
    /**
     * Anything receiver writes is discarded; it is used only to decode.
     */
    private final MonitorDispatcher receiver = new MonitorDispatcher(line -> { }, handler);

    @Before
    public void attachLibrary() {
        LibraryLoader.getLibrary().report(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eachOperationIsDecodedAsItWasEncoded() {
        JsonArray keys = new JsonArray();
        keys.add("MARE");
        keys.add("MGPS");
        // The first kvp holds ConfigValue true in text form; the second, key bad with value ?, is
        // dropped in decoding, leaving one value.
        JsonObject kvp = new JsonObject().put("key", "MARE").put("persistent", true).put("value", new ConfigValue(true).toString());
        JsonArray kvps = new JsonArray();
        kvps.add(kvp);
        kvps.add(new JsonObject().put("key", "bad").put("persistent", false).put("value", "?"));

        List<String> ids = new ArrayList<>();
        // sendRequest returns a new id while sendAck reuses the id given; ids are listed in the
        // order the lines are written.
        ids.add(sender.sendRequest("registry", new JsonObject().put("keys", keys)));
        sender.sendAck("registry", "r.1", new JsonObject().put("kvps", kvps));
        ids.add("r.1");
        ids.add(sender.sendRequest("deviceAdminStatus", new JsonObject().put("enabled", true)));
        ids.add(sender.sendRequest("notificationStatus", new JsonObject().put("provider", "app").put("enabled", false)));
        ids.add(sender.sendRequest("incomingCallNotification", new JsonObject().put("callingAddress", "+15550100")));
        ids.add(sender.sendRequest("incomingTextNotification", new JsonObject().put("originatingAddress", "+15550101")));
        // This ack is written too, but receiver ignores admin-status acks, so heard stays at six
        // entries.
        sender.sendAck("deviceAdminStatus", "r.2", new JsonObject().put("enabled", false));
        for (String line : lines) {
            receiver.dispatchIncoming(line);
        }

        // A generated id is two groups of three word characters joined by a dot.
        assertTrue(ids.get(0).matches("\\w{3}\\.\\w{3}"));
        assertEquals(ids.get(0) + " keys MARE,MGPS", heard.get(0));
        assertEquals("r.1 values true 1", heard.get(1));
        assertEquals(ids.get(2) + " admin true", heard.get(2));
        assertEquals(ids.get(3) + " notifications app false", heard.get(3));
        assertEquals(ids.get(4) + " call +15550100", heard.get(4));
        assertEquals(ids.get(5) + " text +15550101", heard.get(5));
        assertEquals("an acknowledged admin status is ignored", 6, heard.size());
    }

    @Test
    public void malformedAndUnknownLinesAreDropped() {
        // Dropped in turn: text that is not JSON, an unknown operation, an admin status without
        // enabled, and a registry line with no ack field.
        receiver.dispatchIncoming("{not json");
        receiver.dispatchIncoming("{\"o\":\"other\",\"r\":\"a.b\",\"ack\":false,\"data\":{}}");
        receiver.dispatchIncoming("{\"o\":\"deviceAdminStatus\",\"r\":\"a.b\",\"ack\":false,\"data\":{}}");
        receiver.dispatchIncoming("{\"o\":\"registry\",\"r\":\"a.b\",\"data\":{\"keys\":[]}}");
        assertTrue(heard.isEmpty());

        // An unknown operation throws before anything is written.
        try {
            sender.sendRequest("other", new JsonObject());
            fail();
        } catch (RuntimeException expected) {
            assertTrue(lines.isEmpty());
        }
    }
}
