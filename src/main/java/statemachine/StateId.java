/*
 * Holds the name a state prints as; State.toString and the enter logs show it.
 */
package statemachine;

/**
 * Names a {@link State}.
 */
public abstract class StateId {
    private final String name;

    protected StateId(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
