/*
 * Decodes and encodes the incomingCallNotification operation. A request hands the "callingAddress"
 * string from its data to onIncomingCall; acknowledgements are ignored. Encoding wraps the payload
 * in the common operation, request id, ack flag and data envelope.
 */
package app.monitor;

import app.defect.AppLogger;
import app.tasks2.TaskCategory;
import json.JsonException;
import json.JsonObject;

public class IncomingCallCodec implements MessageCodec {

    @Override
    public void handleMessage(String operation, String requestId, MessageKind messageKind, JsonObject data,
        MonitorHandler handler) {

        try {
            // Acknowledgements of this operation are decoded into nothing; only requests call the
            // handler.
            if (operation.equals("incomingCallNotification") && messageKind == MessageKind.REQ) {
                handler.onIncomingCall(requestId, data.getString("callingAddress"));
            }
        } catch (JsonException ex) {
            // A failure to read "callingAddress" ends here, so the handler hears nothing for that
            // message.
            AppLogger.error(TaskCategory.MONITOR, RegistryCodec.class,
                "uanble to decode incomingCallNotification message " +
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
                "uanble to code incomingCallNotification message", ex);
        }

        // Returned even if a put was logged as failed, holding the keys set up to that point.
        return outgoingMessage.toString();
    }
}
