/*
 * Journey-scoped "fiddle" event whose duration runs from the moment the event is constructed.
 */
package app.event;

import json.JsonException;
import app.timer.Clock;

public class FiddleEvent extends BaseEvent {
    FiddleEvent(boolean overridden, String journeyUuid) {
        super("fiddle", overridden, journeyUuid);
    }

    void recordDuration() throws JsonException {
        // Elapsed monotonic time since construction, rounded to the nearest second, for example a
        // difference of 2,600 gives 3; each call overwrites "dur" with a newer value.
        getPayload().putLong("dur", (Clock.getMonotonicTime() - this.localTimestamp + 500) / 1000L);
    }
}
