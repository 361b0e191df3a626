/*
 * Typed event with nothing beyond its type and creation time.
 */
package app.event;

public class PlainEvent extends TypedEvent {

    public PlainEvent(EventType eventType) {
        super(eventType);
    }

}
