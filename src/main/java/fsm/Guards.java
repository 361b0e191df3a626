/*
 * Builds composite guards, each an anonymous Guard that asks the given guards with the same event
 * and state on every check, so no result is cached.
 */
package fsm;

/**
 * Combines guards.
 */
public final class Guards {
    private Guards() {
    }

    public static Guard not(final Guard guard) {
        return new Guard() {
            public boolean check(Event ev, State state) {
                return !guard.check(ev, state);
            }
        };
    }

    public static Guard and(final Guard first, final Guard second) {
        return new Guard() {
            public boolean check(Event ev, State state) {
                // The second guard runs only when the first passes.
                return first.check(ev, state) && second.check(ev, state);
            }
        };
    }

    public static Guard or(final Guard first, final Guard second) {
        return new Guard() {
            public boolean check(Event ev, State state) {
                // The second guard runs only when the first fails.
                return first.check(ev, state) || second.check(ev, state);
            }
        };
    }
}
