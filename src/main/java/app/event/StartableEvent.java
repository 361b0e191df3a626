/*
 * Journey-scoped event with a begin, start and end timeline. recordBegin resets the reference time
 * and writes "st" with "at" as 0. recordStart replaces "at" with the current server second and
 * marks the event started. recordEnd writes "dt" and a duration measured from the reference time.
 * The reference time begins at construction, so without recordBegin the duration covers the whole
 * life of the event.
 */
package app.event;

import acorn.core.SessionUtils;
import json.JsonException;
import app.timer.Clock;

public class StartableEvent extends BaseEvent {
    private long startTime;
    private boolean started;

    StartableEvent(String eventType, boolean overridden, String journeyUuid) {
        super(eventType, overridden, journeyUuid);
        // Defaults the reference to construction time so recordEnd still works if recordBegin is
        // never called.
        this.startTime = this.localTimestamp;
    }

    final void recordStart() throws JsonException {
        // Removes the key first so the placeholder 0 written by recordBegin is replaced.
        getPayload().remove("at");
        getPayload().putLong("at", (SessionUtils.getServerTimeMillis() + 500) / 1000L);
        this.started = true;
    }

    final void setDirectionIn() throws JsonException {
        getPayload().put("dir", "in");
    }

    final void setDirectionOut() throws JsonException {
        getPayload().put("dir", "out");
    }

    final void setDirectionUnknown() throws JsonException {
        getPayload().put("dir", "unk");
    }

    void recordEnd() throws JsonException {
        getPayload().putLong("dt", (SessionUtils.getServerTimeMillis() + 500) / 1000L);
        // Rounded to the nearest second; for example, a start at 10,000 and now at 13,400 gives
        // (3,400 + 500) / 1,000 = 3.
        getPayload().putLong("dur", (Clock.getMonotonicTime() - this.startTime + 500) / 1000L);
    }

    void recordBegin() throws JsonException {
        // Moves the reference point, so a later recordEnd measures from here rather than from
        // construction.
        this.startTime = Clock.getMonotonicTime();
        getPayload().putLong("st", (SessionUtils.getServerTimeMillis() + 500) / 1000L);
        getPayload().putInt("at", 0);
    }

    final void setWearableState(boolean active) throws JsonException {
        // Encoded as the strings "y" or "n" rather than as a JSON boolean.
        getPayload().put("wl", active ? "y" : "n");
    }

    boolean isStarted() {
        return this.started;
    }
}
