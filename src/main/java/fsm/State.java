package fsm;

import java.util.ArrayList;
import java.util.List;

/**
 * A state of a {@link StateMachine}: its transitions, tried in the order they were added, and an
 * optional timeout event that the machine handles once the state has been current for a while.
 */
public abstract class State {
    protected final StateMachine machine;
    private final StateId id;
    private final List<Transition> transitions = new ArrayList<>();
    private Event timeoutEvent;
    private long timeout;

    protected State(StateMachine machine, StateId id) {
        this.machine = machine;
        this.id = id;
    }

    public StateId getId() {
        return this.id;
    }

    public void addTransition(Event event, State target) {
        addActionGuardedTransition(event, target, null, null);
    }

    public void addActionTransition(Event event, State target, Action action) {
        addActionGuardedTransition(event, target, action, null);
    }

    public void addGuardedTransition(Event event, State target, Guard guard) {
        addActionGuardedTransition(event, target, null, guard);
    }

    /**
     * The action and the guard may be null.
     */
    public void addActionGuardedTransition(Event event, State target, Action action, Guard guard) {
        this.transitions.add(new Transition(event.getName(), target, action, guard));
    }

    /**
     * The event is handled after the state has been current for the given milliseconds.
     */
    public void addTimeout(Event event, long timeout) {
        this.timeoutEvent = event;
        this.timeout = timeout;
    }

    /**
     * Changes the timeout length from the next time it is armed.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    Event getTimeoutEvent() {
        return this.timeoutEvent;
    }

    long getTimeout() {
        return this.timeout;
    }

    /**
     * The first transition for the event whose guard passes, or null.
     */
    Transition find(Event event) {
        for (Transition transition : this.transitions) {
            if (transition.event.equals(event.getName()) && (transition.guard == null || transition.guard.check(event, this))) {
                return transition;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(this.id);
    }

    static final class Transition {
        final String event;
        final State target;
        final Action action;
        final Guard guard;

        Transition(String event, State target, Action action, Guard guard) {
            this.event = event;
            this.target = target;
            this.action = action;
            this.guard = guard;
        }
    }
}
