/*
 * Talk-time typed event holding a millisecond value and three flags; its type is always TALK_TIME.
 */
package app.event;

public class Reading extends TypedEvent {
    private long value;
    private boolean flagT;
    private boolean flagW;
    private boolean flagX;

    public Reading(long millis, boolean flagT, boolean flagW, boolean flagX) {
        // Fixed type: the caller cannot choose another EventType.
        super(EventType.TALK_TIME);
        this.value = millis;
        this.flagT = flagT;
        this.flagW = flagW;
        this.flagX = flagX;
    }

    long getValue() {
        return value;
    }

    boolean isFlagW() {
        return flagW;
    }

    boolean isFlagT() {
        return flagT;
    }

    boolean isFlagX() {
        return flagX;
    }
}
