package app.identity;

import acorn.core.ComponentName2;

/**
 * The countdown, in milliseconds, that the timed SOS dialog of a component gives the user to
 * cancel before the report goes out.
 */
public class IdProvider {
    private static final int SOS_COUNTDOWN_MS = 10000;

    public IdProvider(ComponentName2 component) {
    }

    public int getId() {
        return SOS_COUNTDOWN_MS;
    }
}
