package fsm;

/**
 * Runs when a transition is taken, after the source state is left and before the target is entered.
 */
public interface Action {
    void run(Event ev, State source, State target);
}
