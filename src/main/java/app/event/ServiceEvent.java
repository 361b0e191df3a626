/*
 * Driver-scoped "service" event. It reports a service permission state and version, lists
 * per-permission states, and can attach an outage description.
 */
package app.event;

import json.JsonException;
import json.JsonObject;
import app.messages.PermissionState;

public class ServiceEvent extends BaseEvent {
    ServiceEvent() {
        super("service");
    }

    void addServicePermission(String permission, PermissionState state) throws JsonException {
        JsonObject jObj = new JsonObject();
        jObj.put("permission", permission);
        // Stores the state's name here, whereas reportService stores its integer value under
        // "cnd".
        jObj.put("cnd", state.getName());
        // Appends rather than puts, so each call adds one entry to the "services" list.
        getPayload().append("services", jObj);
    }

    void reportService(PermissionState state, String serviceVersion) throws JsonException {
        getPayload().put("cause", "service");
        getPayload().putInt("cnd", state.getValue());
        getPayload().put("svn", serviceVersion);
    }

    public void reportOutage(String reason, long startTime, int durationSeconds) throws JsonException {
        JsonObject reset = new JsonObject();
        reset.put("outageReason", reason);
        reset.putLong("outageStartTime", startTime);
        reset.putInt("outageDuration", durationSeconds);
        // Nested under "reset" so the outage fields do not clash with the top-level "cause" or
        // "cnd".
        getPayload().put("reset", reset);
    }

    void reportServiceSummary(String serviceVersion) throws JsonException {
        getPayload().put("cause", "service");
        // Summary form of reportService: the same keys, with the condition fixed to UNKNOWN's
        // value.
        getPayload().putInt("cnd", PermissionState.UNKNOWN.getValue());
        getPayload().put("svn", serviceVersion);
    }
}
