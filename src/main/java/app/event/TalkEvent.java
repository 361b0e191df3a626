/*
 * Journey-scoped "talk" event recording direction, duration, hands-free use and whether the call
 * was permitted.
 */
package app.event;

import json.JsonException;

public class TalkEvent extends BaseEvent {
    TalkEvent(boolean overridden, String journeyUuid) {
        super("talk", overridden, journeyUuid);
    }

    void setDirectionIn() throws JsonException {
        getPayload().put("dir", "in");
    }

    void setDirectionOut() throws JsonException {
        getPayload().put("dir", "out");
    }

    void setDuration(long duration) throws JsonException {
        // Rounds the given milliseconds to the nearest second, for example 1,500 gives 2.
        getPayload().putLong("dur", (duration + 500) / 1000L);
    }

    void setHandsFree(boolean active) throws JsonException {
        // Shares the "hf" key with BaseEvent.setHandling, which writes an integer there instead.
        getPayload().putBoolean("hf", active);
    }

    void setPermitted(boolean allowed) throws JsonException {
        getPayload().putBoolean("permitted", allowed);
    }
}
