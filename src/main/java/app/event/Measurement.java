/*
 * Typed event carrying three integers, a duration and a label. The numeric constructors chain down
 * to the five-argument form, with duration 0 and an empty label. The label constructor zeroes
 * every number. Every constructor leaves active and flagged false.
 */
package app.event;

public class Measurement extends TypedEvent {

    private final int first;
    private final int second;
    private final int third;
    private final long duration;
    private final boolean active;
    private final boolean flagged;
    private final String label;

    public Measurement(EventType eventType) {
        // Delegates through the four-argument form, which supplies a duration of 0.
        this(eventType, 0, 0, 0);
    }

    public Measurement(EventType eventType, int first, int second, int third, long duration) {
        super(eventType);
        this.first = first;
        this.second = second;
        this.third = third;
        this.duration = duration;
        this.active = false;
        this.flagged = false;
        // Empty rather than null, so getLabel never returns null for the numeric constructors.
        this.label = "";
    }

    public Measurement(EventType eventType, int first, int second, int third) {
        this(eventType, first, second, third, 0L);
    }

    public Measurement(EventType eventType, String label) {
        super(eventType);
        this.first = 0;
        this.second = 0;
        this.third = 0;
        this.duration = 0;
        this.active = false;
        this.flagged = false;
        // Unlike the other constructors, this one stores the label exactly as passed, which can
        // include null.
        this.label = label;
    }

    final long getDuration() {
        return this.duration;
    }

    final int getFirst() {
        return this.first;
    }

    final int getSecond() {
        return this.second;
    }

    String getLabel() {
        return this.label;
    }

    final int getThird() {
        return this.third;
    }

    boolean isFlagged() {
        return this.flagged;
    }

    boolean isActive() {
        return this.active;
    }
}
