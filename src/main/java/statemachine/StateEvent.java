package statemachine;

/**
 * An event that drives a {@link StateMachine}. Events are shared constants and match by identity.
 */
public abstract class StateEvent {
    private final String name;

    protected StateEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getLabel() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
