/*
 * Journey-scoped "text" event whose direction is any caller-given string.
 */
package app.event;

import json.JsonException;

public class TextEvent extends BaseEvent {
    TextEvent(boolean overridden, String journeyUuid) {
        super("text", overridden, journeyUuid);
    }

    void setDirection(String direction) throws JsonException {
        // Takes free text, unlike TalkEvent's fixed "in" and "out" values.
        getPayload().put("dir", direction);
    }
}
