package activity.moving;

import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.registry.PersistedValue;
import app.tasks2.DailyRestartConfig;
import app.tasks2.TaskCategory;

import android.content.Context;

/**
 * Before API 30 the platform keeps no exit history, so the detector records it: the process id,
 * and the time when the process stops through stopDetector. A previous process without a recorded
 * stop was killed or crashed, which cannot be told apart (UNKNOWN).
 */
class StoppedDetector
        implements ExitDetector {

    private final AppLogger logger =
            new AppLogger(TaskCategory.STOPPED);
    private final PersistedValue stoppedAt = new PersistedValue("processStoppedAt", 0L);
    private final int prevProcessId;
    private final long prevStoppedAt;

    StoppedDetector(Context context) {
        PersistedValue pidValue = new PersistedValue("processId", 0);
        prevProcessId = pidValue.getInt();
        pidValue.setInt(android.os.Process.myPid()).commit();
        prevStoppedAt = stoppedAt.getLong();
        stoppedAt.setLong(0L).commit();
    }

    @Override
    public void initialize() {

    }

    @Override
    public void startDetector() {
        logger.info(this, "starting \"stopped\" detector at: " + SessionUtils.getServerTimeMillis() + "ms UTC");
    }

    @Override
    public void recordExitReason(ExitReason reason) {
        new PersistedValue("lastExitReason", DailyRestartConfig.UNKNOWN_CODE)
                .setInt(reason.code)
                .commit();
    }

    @Override
    public void stopDetector() {
        stoppedAt.setLong(SessionUtils.getServerTimeMillis()).commit();
        logger.info(this, "stopping \"stopped\" detector at: " + SessionUtils.getServerTimeMillis() + "ms UTC");
    }

    @Override
    public AppRunTracker.ExitRecord getExitInfo() {
        if (prevProcessId == 0) {
            return new AppRunTracker.ExitRecord(0, 0L, ExitReason.UNKNOWN);
        }
        return new AppRunTracker.ExitRecord(prevProcessId, prevStoppedAt,
                prevStoppedAt != 0L ? ExitReason.EXIT_SELF : ExitReason.UNKNOWN);
    }
}
