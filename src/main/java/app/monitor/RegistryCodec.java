/*
 * Decodes and encodes the registry operation, the only codec here that acts on both directions. A
 * request carries a "keys" array of strings, handed to onKeys; an acknowledgement carries "kvps",
 * objects with "key", "value" and "persistent", turned into a map of parsed ConfigValues for
 * onRegistryValues. Encoding uses the same envelope as the other codecs.
 */
package app.monitor;

import app.defect.AppLogger;
import app.registry.ConfigValue;
import app.tasks2.TaskCategory;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;
import java.util.HashMap;

public class RegistryCodec implements MessageCodec {

    /**
     * Package-private; created by MonitorDispatcher in app.monitor.
     */
    RegistryCodec() {}

    @Override
    public void handleMessage(String operation, String requestId, MessageKind messageKind, JsonObject data,
        MonitorHandler handler) {

        try {
            if (operation.equals("registry")) {
                if (messageKind == MessageKind.REQ) {
                    JsonArray keyArray = data.getArray("keys");
                    // Sized from the JSON array, so an empty "keys" array gives onKeys an empty
                    // array, not null.
                    String[] keys = new String[keyArray.length()];
                    for (int i = 0; i < keyArray.length(); i++) {
                        keys[i] = keyArray.getString(i);
                    }
                    handler.onKeys(requestId, keys);
                } else { // MessageKind.ACK
                    JsonArray kvpArray = data.getArray("kvps");
                    // Example: kvps [{"key":"a","value":"1","persistent":true}] yields a map with
                    // "a" bound to the parsed value with its flag set to true, provided parse
                    // accepts the value.
                    HashMap<String, ConfigValue> map = new HashMap<>(kvpArray.length());
                    for (int i = 0; i < kvpArray.length(); i++) {
                        JsonObject kvp = kvpArray.getObject(i);
                        ConfigValue configValue = ConfigValue.parse(kvp.getString("value"));
                        // Entries whose value ConfigValue.parse rejects with null are skipped
                        // without a log, so the map can hold fewer entries than kvps.
                        if (configValue != null) {
                            configValue.setFlag(kvp.getBoolean("persistent"));
                            // With a repeated key, the later entry replaces the earlier one.
                            map.put(kvp.getString("key"), configValue);
                        }
                    }
                    handler.onRegistryValues(requestId, map);
                }
            }
        } catch (JsonException ex) {
            // A malformed entry aborts the whole message: the handler never receives a partial map
            // or key array.
            AppLogger.error(TaskCategory.MONITOR, RegistryCodec.class,
                "uanble to decode registry message " +
                (messageKind == MessageKind.REQ ? "request" : "acknowledgement"), ex);
        }
    }


    @Override
    public String encodeMessage(String operation, String requestId, MessageKind messageKind, JsonObject data) {
        JsonObject outgoingMessage = new JsonObject();
        try {
            outgoingMessage.put("o", operation);
            outgoingMessage.put("r", requestId);
            outgoingMessage.put("ack", messageKind == MessageKind.ACK);
            outgoingMessage.put("data", data);
        } catch (JsonException ex) {
            AppLogger.error(TaskCategory.MONITOR, RegistryCodec.class, "uanble to code registry message", ex);
        }

        return outgoingMessage.toString();
    }
}
