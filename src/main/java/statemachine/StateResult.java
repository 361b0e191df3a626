package statemachine;

/**
 * Outcome of {@link StateMachine#process}: nothing done, event not handled by the current state,
 * or a transition taken.
 */
public enum StateResult {
    IDLE, UNHANDLED, TRANSITION
}
