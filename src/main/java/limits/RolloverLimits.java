package limits;

import acorn.core.ComponentName2;
import app.registry.PersistedValue;
import app.task.TaskId;

/**
 * The rollover detector's limits, read from the registry on each use: the tilt from the baseline
 * orientation, in whole degrees, that counts as a rollover (45), how long the user is asked before
 * the SOS goes out (30 s), and the wait before an unacknowledged SOS is repeated (60 s).
 */
public class RolloverLimits {
    private final PersistedValue threshold = new PersistedValue("rolloverThreshold", 45);
    private final PersistedValue curtainDuration = new PersistedValue("rolloverCurtainDuration", 30000);
    private final PersistedValue cooldown = new PersistedValue("rolloverCooldown", 60000L);

    public RolloverLimits(ComponentName2 component, TaskId owner) {
    }

    public int getThreshold() {
        return threshold.getInt();
    }

    /** In milliseconds. */
    public int getCurtainDuration() {
        return curtainDuration.getInt();
    }

    /** In milliseconds. */
    public long getCooldownMillis() {
        return cooldown.getLong();
    }
}
