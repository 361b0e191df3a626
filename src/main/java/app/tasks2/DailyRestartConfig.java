/*
 * Exposes the UNKNOWN exit-reason code, and a method that constructs a PersistedValue keyed
 * enableDailyRestarts without keeping a reference to it.
 */
package app.tasks2;

import activity.moving.ExitReason;

import app.registry.PersistedValue;

public abstract class DailyRestartConfig {
    public static final int UNKNOWN_CODE = ExitReason.UNKNOWN.code;

    public static void enableDailyRestarts() {
        new PersistedValue("enableDailyRestarts", false, true);
    }

}
