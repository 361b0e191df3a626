package fsm;

/**
 * Decides whether a transition may be taken for the event in the current state.
 */
public interface Guard {
    boolean check(Event ev, State state);
}
