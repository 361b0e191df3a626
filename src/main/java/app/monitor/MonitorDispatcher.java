/*
 * Routes monitor messages between the wire and per-operation codecs. Incoming raw JSON is parsed
 * into its "o", "r", "ack" and "data" fields, and the codec registered under "o" turns the data
 * into calls on the handler. Outgoing requests get a fresh request id, are encoded by the codec
 * for their operation and passed to the sender; acknowledgements reuse the id the caller gives.
 */
package app.monitor;

import app.defect.AppLogger;
import app.monitor.MessageCodec.MessageKind;
import app.tasks2.TaskCategory;
import com.drarotec.policy.monitor.MonitorMessages;
import json.JsonException;
import json.JsonObject;
import java.io.IOException;
import java.util.HashMap;
import util.StringGenerator;

/**
 * Encodes outgoing monitor requests and acknowledgements and hands incoming
 * messages to the codec registered for their operation.
 */
public class MonitorDispatcher {

    private final MonitorHandler handler;
    private final MessageSender sender; // sends the encoded messages
    /**
     * Filled once in the constructor and keyed by operation name; a name not listed is dropped on
     * input and rejected with an exception on output.
     */
    private HashMap<String, MessageCodec> handlers = new HashMap<>();

    public MonitorDispatcher(MessageSender sender, MonitorHandler handler) {
        this.sender = sender;
        this.handler = handler;

        handlers.put("registry", new RegistryCodec());
        handlers.put("notificationStatus", new NotificationStatusCodec());
        handlers.put("deviceAdminStatus", new DeviceAdminStatusCodec());
        handlers.put("incomingCallNotification", new IncomingCallCodec());
        handlers.put("incomingTextNotification", new IncomingTextCodec());
    }

    /**
     * Joins two StringGenerator.generate(3) results with a dot; sendRequest returns it to the
     * caller.
     */
    private String newRequestId() {
        return StringGenerator.generate(3) + "." + StringGenerator.generate(3);
    }

    public void dispatchIncoming(String rawMessage) {
        try {
            JsonObject message = new JsonObject(rawMessage);
            String operation = message.getString("o");
            String requestId = message.getString("r");
            // A true "ack" makes the message an acknowledgement, false a request.
            MessageKind messageKind =
                    message.getBoolean("ack") ?
                        MessageKind.ACK :
                        MessageKind.REQ;

            // Example: {"o":"registry","r":"abc.def","ack":true,"data":{...}} goes to the
            // RegistryCodec as an ACK with that id.
            MessageCodec codec = handlers.get(operation);
            if (codec != null) {
                codec.handleMessage(operation, requestId, messageKind, message.getObject("data"),
                    handler);
            } else {
                // Unknown operations are only logged; nothing reaches the handler.
                AppLogger.warn(TaskCategory.MONITOR, MonitorMessages.class,
                    "dropping unrecognized incoming message: " + rawMessage);
            }
        } catch (JsonException ex) {
            AppLogger.error(TaskCategory.MONITOR, MonitorMessages.class,
                "unable to decode incoming message: " + rawMessage, ex);
        }
    }

    public String sendRequest(String operation, JsonObject payload) {
        String requestId = newRequestId();
        // The id is made before the lookup and returned even when the send failed, since an
        // IOException is only logged.
        MessageCodec codec = handlers.get(operation);
        if (codec != null) {
            try {
                sender.send(codec.encodeMessage(operation, requestId, MessageKind.REQ, payload));
            } catch (IOException ex) {
                AppLogger.error(TaskCategory.MONITOR, RegistryCodec.class,
                    "uanble to send " + operation + " request", ex);
            }
        } else {
            // An unknown outgoing operation throws to the caller, while unknown incoming ones are
            // only logged.
            throw new RuntimeException("unknown monitor operation: [" + operation + "]");
        }
        return requestId;
    }

    /**
     * Sends under the caller's requestId rather than a new one; send failures are logged as in
     * sendRequest.
     */
    public void sendAck(String operation, String requestId, JsonObject payload) {
        MessageCodec codec = handlers.get(operation);
        if (codec != null) {
            try {
                sender.send(codec.encodeMessage(operation, requestId, MessageKind.ACK, payload));
            } catch (IOException ex) {
                AppLogger.error(TaskCategory.MONITOR, RegistryCodec.class,
                    "uanble to send " + operation + " acknowledgement", ex);
            }
        } else {
            throw new RuntimeException("unknown monitor operation: [" + operation + "]");
        }
    }
}
