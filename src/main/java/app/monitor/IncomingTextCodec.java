/*
 * Decodes and encodes the incomingTextNotification operation. A request passes the
 * "originatingAddress" string from its data to onIncomingText, and an acknowledgement is accepted
 * without effect. Outgoing messages use the same envelope of operation, request id, ack flag and
 * data as the other codecs.
 */
package app.monitor;

import app.defect.AppLogger;
import app.tasks2.TaskCategory;
import json.JsonException;
import json.JsonObject;

public class IncomingTextCodec implements MessageCodec {

    @Override
    public void handleMessage(String operation, String requestId, MessageKind messageKind, JsonObject data,
        MonitorHandler handler) {

        try {
            // The handler is reached only for requests; acks of this operation are dropped here.
            if (operation.equals("incomingTextNotification") && messageKind == MessageKind.REQ) {
                handler.onIncomingText(requestId, data.getString("originatingAddress"));
            }
        } catch (JsonException ex) {
            // Logged when "originatingAddress" cannot be read; no handler call is made for that
            // message.
            AppLogger.error(TaskCategory.MONITOR, RegistryCodec.class,
                "uanble to decode incomingTextNotification message " +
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
                "uanble to code incomingTextNotification message", ex);
        }

        // Serialized even after a logged put failure, with only the keys set before it.
        return outgoingMessage.toString();
    }
}
