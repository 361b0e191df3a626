package fsm;

/**
 * An event that drives a {@link StateMachine}. Transitions match events by name, so any instance
 * of an event selects the transitions registered with another instance of it.
 */
public abstract class Event {
    private final String name;

    protected Event(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
