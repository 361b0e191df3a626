/*
 * Contract for per-operation codecs: handleMessage turns decoded data into handler calls,
 * encodeMessage builds the wire string.
 */
package app.monitor;

import json.JsonObject;

public interface MessageCodec {

    public void handleMessage(String operation, String requestId, MessageKind messageKind,
        JsonObject data, MonitorHandler handler);


    public String encodeMessage(String operation, String requestId, MessageKind messageKind, JsonObject data);

    /**
     * Carried on the wire as the boolean "ack" field: true for ACK.
     */
    public enum MessageKind { REQ, ACK }
}
