/*
 * Base for typed events, kept apart from BaseEvent's JSON payload; it stores an EventType and the
 * server time at construction.
 */
package app.event;

import acorn.core.SessionUtils;
import app.task.Message2;

public abstract class TypedEvent extends Message2 {
    private final EventType type;
    private long creationTime;

    public TypedEvent(EventType type) {
        // Taken from server time, not the monotonic clock that BaseEvent uses for its local
        // timestamp.
        this.creationTime = SessionUtils.getServerTimeMillis();
        this.type = type;
    }

    EventType getType() {
        return this.type;
    }
}
