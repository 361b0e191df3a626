package statemachine;

import java.util.HashMap;
import java.util.Map;

/**
 * A state of a {@link StateMachine}: its transitions by event and an optional timeout event that
 * fires after a timed entry.
 */
public abstract class State {
    protected final StateMachine machine;
    private final StateId id;
    private final Map<StateEvent, State> transitions = new HashMap<>();
    private StateEvent timeoutEvent;
    private long timeout;

    protected State(StateMachine machine, StateId id) {
        this.machine = machine;
        this.id = id;
    }

    public void addTransition(StateEvent event, State target) {
        this.transitions.put(event, target);
    }

    /**
     * Both events lead to the same target.
     */
    public void addTransitions(StateEvent event, StateEvent event2, State target) {
        addTransition(event, target);
        addTransition(event2, target);
    }

    /**
     * The event this state fires on itself after a timed entry, and its default duration.
     */
    public void setTimeout(StateEvent event, long timeout) {
        this.timeoutEvent = event;
        this.timeout = timeout;
    }

    public void enter(StateEvent event, Object data) {
        this.machine.log.info(this, this.machine.getName() + ": enter " + this.id + " on " + event);
    }

    /**
     * Enters and arms the timeout event to fire after the given time (the default duration when it
     * is not positive).
     */
    public void enterWithTimeout(StateEvent event, Object data, long timeout) {
        this.machine.log.info(this, this.machine.getName() + ": enter " + this.id + " on " + event + " timeout " + timeout);
        if (this.timeoutEvent != null) {
            this.machine.startTimer(this.timeoutEvent, timeout > 0 ? timeout : this.timeout);
        }
    }

    /**
     * Returns the state that the event leads to, or null when this state has no transition for it.
     */
    public State handleEvent(StateEvent event, Object data) {
        return this.transitions.get(event);
    }

    @Override
    public String toString() {
        return String.valueOf(this.id);
    }
}
