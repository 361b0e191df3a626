/*
 * Decodes and encodes the notificationStatus operation. A request passes its "provider" string and
 * "enabled" boolean to onNotificationStatus, where they arrive as status and flagWasSet; an
 * acknowledgement is decoded into nothing. Encoding wraps the payload in the common operation,
 * request id, ack flag and data envelope.
 */
package app.monitor;

import app.defect.AppLogger;
import app.tasks2.TaskCategory;
import json.JsonException;
import json.JsonObject;

public class NotificationStatusCodec implements MessageCodec {

    /**
     * Package-private, so only code in app.monitor, such as MonitorDispatcher, can create it.
     */
    NotificationStatusCodec() {}

    @Override
    public void handleMessage(String operation, String requestId, MessageKind messageKind, JsonObject data,
        MonitorHandler handler) {

        try {
            if (operation.equals("notificationStatus") && messageKind == MessageKind.REQ) {
                // Both fields are read before the call, so if either read throws, the handler is
                // not called at all.
                handler.onNotificationStatus(requestId, data.getString("provider"),
                        data.getBoolean("enabled"));
            }
        } catch (JsonException ex) {
            AppLogger.error(TaskCategory.MONITOR, RegistryCodec.class,
                "uanble to decode notificationStatus message " +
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
            AppLogger.error(TaskCategory.MONITOR, RegistryCodec.class,
                "uanble to code notificationStatus message", ex);
        }

        // Returned even after a logged put failure, holding whichever keys were already set.
        return outgoingMessage.toString();
    }
}
