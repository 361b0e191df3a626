package com.drarotec.policy.monitor;

import android.database.Cursor;

import app.defect.AppLogger;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;
import app.tasks2.TaskCategory;

/**
 * Monitor message definitions.
 */
public abstract class MonitorMessages {

    /**
     * Encode a request asking for notification on device admin status events.
     *
     * @param enable True to request notification.
     * @return A JSON object with the request.
     */
    static JsonObject deviceAdminStatusRequest(boolean enable) {
        // Every encoder here logs a JsonException and returns whatever fields were added before
        // it, never throwing to the caller.
        JsonObject request = new JsonObject();
        try {
            request.put("enabled", enable);
        } catch (JsonException je) {
            AppLogger.error(TaskCategory.MONITOR, MonitorMessages.class, "unable to encode device admin status req", je);
        }
        return request;
    }

    /**
     * Encode a request to be notified of an incoming call.
     *
     * @param callingAddress The calling telephone number.
     * @return A JSON object with the request.
     */
    static JsonObject incomingCallRequest(String callingAddress) {
        JsonObject request = new JsonObject();
        try {
            request.put("callingAddress", callingAddress);
        } catch (JsonException je) {
            AppLogger.error(TaskCategory.MONITOR, MonitorMessages.class, "unable to encode incoming call notification req", je);
        }
        return request;
    }

    /**
     * Encode a request to be notified of an incoming SMS text.
     *
     * @param originatingAddress The originating telephone number.
     * @return A JSON object with the request.
     */
    static JsonObject incomingTextRequest(String originatingAddress) {
        JsonObject request = new JsonObject();
        try {
            request.put("originatingAddress", originatingAddress);
        } catch (JsonException je) {
            AppLogger.error(TaskCategory.MONITOR, MonitorMessages.class, "unable to encode incoming text notification req", je);
        }
        return request;
    }

    /**
     * Encode a request asking for device notification status.
     *
     * @param provider The notification provider whose status is requested.
     * @param enable True to request notifications.
     * @return A JSON object with the request.
     */
    static JsonObject notificationStatusRequest(String provider, boolean enable) {
        JsonObject request = new JsonObject();
        try {
            request.put("provider", provider);
            request.put("enabled", enable);
        } catch (JsonException je) {
            AppLogger.error(TaskCategory.MONITOR, MonitorMessages.class, "unable to encode notification status req", je);
        }
        return request;
    }

    /**
     * Encode a response to a client's register request.
     *
     * @param cursor A cursor to a database.
     * @return A JSON object with the response.
     */
    static JsonObject registerAck(Cursor cursor) {
        // Reads forward from the cursor's current position; a fresh cursor starts before its first
        // row.
        JsonObject response = new JsonObject();
        JsonArray array = new JsonArray();

        try {
            // Leaves the cursor past its last row and does not close it; closing stays with the
            // caller.
            while (cursor.moveToNext()) {
                JsonObject obj = new JsonObject();

                // Each column must be present in the cursor, since getColumnIndex gives -1 for a
                // missing one.
                String key = cursor.getString(cursor.getColumnIndex("key"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));

                // Rows of type 0 are skipped and never reach the ack.
                if (type != 0) {
                    // Stored as an integer; any value above 0 counts as persistent.
                    boolean persistent = cursor.getInt(cursor.getColumnIndex("persistent")) > 0;
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    obj.put("key", key);
                    obj.put("persistent", persistent);
                    obj.put("value", value);
                    array.add(obj);
                }
            }

            // An empty cursor still gives {"kvps": []}.
            response.put("kvps", array);
        } catch (JsonException je) {
            AppLogger.error(TaskCategory.MONITOR, MonitorMessages.class, "unable to encode register ack", je);
        }
        return response;
    }

    /**
     * Encode a register request for a set of keys.
     *
     * @param keys Keys that are being registered.
     * @return A JSON object with the request.
     */
    public static JsonObject registerRequest(String[] keys) {
        JsonObject request = new JsonObject();
        JsonArray array = new JsonArray();

        // Keys keep their array order, and duplicates are kept.
        for (String key : keys) {
            array.add(key);
        }

        try {
            request.put("keys", array);
        } catch (JsonException je) {
            AppLogger.error(TaskCategory.MONITOR, MonitorMessages.class, "unable to encode register req", je);
        }
        return request;
    }
}
