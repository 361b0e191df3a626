/*
 * Marks an event, of type "event", with the reason it was raised. Each report method sets "cause"
 * to a fixed label and mostly "cnd" to the integer of the given tri-state-style value, so calling
 * several of them writes to the same two keys. Notifications are attached under their own key,
 * independent of the cause.
 */
package app.event;

import json.JsonArray;
import json.JsonException;
import app.messages.InterruptCause;
import app.messages.TriStateFlag;
import app.messages.TriStateFlag2;
import app.messages.TriStateOption;
import app.messages.TriStateValue;

public class CausedEvent extends BaseEvent {
    CausedEvent() {
        super("event");
    }

    CausedEvent(boolean overridden, String journeyUuid) {
        // Journey-scoped form; BaseEvent drops the journey id when it is null or empty.
        super("event", overridden, journeyUuid);
    }

    CausedEvent(boolean overridden, String uuid, String journeyUuid) {
        super("event", overridden, uuid, journeyUuid);
    }

    public void reportDriving(TriStateFlag drivingMode, long distance)
            throws JsonException {
        getPayload().put("cause", "driving");
        getPayload().putInt("cnd", drivingMode.getValue());
        // Unlike the other causes, the driving cause also records a distance.
        getPayload().putLong("distance", distance);
    }

    public void reportEmergency(TriStateOption option) throws JsonException {
        getPayload().put("cause", "emergency");
        getPayload().putInt("cnd", option.getValue());
    }

    public void reportPassenger(TriStateValue passenger) throws JsonException {
        getPayload().put("cause", "passenger");
        getPayload().putInt("cnd", passenger.getValue());
    }

    public void reportRegulation(TriStateFlag2 regulated) throws JsonException {
        getPayload().put("cause", "regulate");
        getPayload().putInt("cnd", regulated.getValue());
    }

    public void reportTamper(InterruptCause cause) throws JsonException {
        getPayload().put("cause", "tamper");
        getPayload().putInt("cnd", cause.getValue());
    }

    void reportSecurity() throws JsonException {
        // Sets only "cause"; no "cnd" is written for this cause.
        getPayload().put("cause", "security");
    }

    void reportNotification(JsonArray notifications)
            throws JsonException {
        // Stored under "notify", separate from "cause" and "cnd", so it can go with any report
        // method.
        getPayload().put("notify", notifications);
    }
}
