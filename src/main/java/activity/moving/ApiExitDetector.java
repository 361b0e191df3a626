/*
 * Reads the previous process's pid from persisted storage, stores the current pid for the next
 * run, and asks ActivityManager for that pid's latest recorded exit. getExitInfo turns the record
 * into an ExitRecord, and getExitReason maps the platform reason codes onto ExitReason. With no
 * record, getExitInfo returns pid 0, timestamp 0 and UNKNOWN. recordExitReason persists an
 * expected reason under the key that AppRunTracker reads and clears at its next start. The start
 * and stop calls only log.
 */
package activity.moving;

import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.registry.PersistedValue;
import app.tasks2.DailyRestartConfig;
import app.tasks2.TaskCategory;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.system.OsConstants;

import java.util.List;

/**
 * Uses the historical process exit reasons of Android 11 (API 30)
 * to distinguish between different types of process exits.
 */
class ApiExitDetector
        implements ExitDetector {

    private final AppLogger logger =
            new AppLogger(TaskCategory.STOPPED);
    /**
     * Fixed once in the constructor; null when the platform had no record for the previous pid.
     */
    private final ApplicationExitInfo exitInfo;

    ApiExitDetector(Context context) {

        // The default of 0 on the first run makes getHistoricalProcessExitReasons ignore the pid
        // filter and return the package's most recent exit of any process.
        PersistedValue pidValue = new PersistedValue("processId", 0);
        int prevProcessId = pidValue.getInt();
        // The read must come before this write, or the lookup would search for the current,
        // still-running pid and find nothing.
        pidValue.setInt(android.os.Process.myPid()).commit();

        ActivityManager activityManager =
                context.getSystemService(ActivityManager.class);
        // A maximum of 1 keeps only the newest matching record, because the platform returns
        // records newest first.
        List<ApplicationExitInfo> exitInfoList =
                activityManager.getHistoricalProcessExitReasons(
                        context.getPackageName(),
                        prevProcessId,
                        1
                );

        // An empty list happens when the previous process left no exit record, for example when
        // the system has already dropped it from its history.
        if (exitInfoList.isEmpty()) {
            exitInfo = null;
        }
        else {
            exitInfo = exitInfoList.get(0);
        }
    }

    /**
     * Nothing to prepare, because the constructor already does all the work.
     */
    @Override
    public void initialize() {

    }

    @Override
    public void startDetector() {
        logger.info(
                this,
                "starting \"stopped\" detector at: " + SessionUtils.getServerTimeMillis() + "ms UTC"
        );
    }

    @Override
    public void recordExitReason(ExitReason reason) {
        // The default matters only to readers when no value is stored; the write always replaces
        // it with reason.code.
        new PersistedValue("lastExitReason", DailyRestartConfig.UNKNOWN_CODE)
                .setInt(reason.code)
                .commit();
    }

    @Override
    public void stopDetector() {
        logger.info(
                this,
                "stopping \"stopped\" detector at: " + SessionUtils.getServerTimeMillis() + "ms UTC"
        );
    }

    @Override
    public AppRunTracker.ExitRecord getExitInfo() {
        if (exitInfo == null) {
            // no exit was recorded for the previous process
            return new AppRunTracker.ExitRecord(0,0L, ExitReason.UNKNOWN);
        }
        else {
            return new AppRunTracker.ExitRecord(
                    exitInfo.getPid(),
                    exitInfo.getTimestamp(),
                    getExitReason()
            );
        }
    }

    /**
     * getExitInfo handles a missing record itself, so the NEVER_EXITED branch is reached only when
     * this method is called directly.
     */
    ExitReason getExitReason(){
        if (exitInfo == null) {
            return ExitReason.NEVER_EXITED;
        }

        switch (exitInfo.getReason()) {
            case ApplicationExitInfo.REASON_ANR:
                return ExitReason.ANR;
            case ApplicationExitInfo.REASON_CRASH:
                return ExitReason.CRASH;
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return ExitReason.DEPENDENCY_DIED;
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return ExitReason.EXCESSIVE_RESOURCE_USAGE;
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return ExitReason.EXIT_SELF;
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return ExitReason.INITIALIZATION_FAILURE;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return ExitReason.LOW_MEMORY;
            case ApplicationExitInfo.REASON_OTHER:
                return ExitReason.OTHER;
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return ExitReason.PERMISSION_CHANGE;
            case ApplicationExitInfo.REASON_SIGNALED:
                // when low-memory kills are not reported, a SIGKILL is treated as a low-memory exit
                if(!ActivityManager.isLowMemoryKillReportSupported() &&
                        exitInfo.getStatus() == OsConstants.SIGKILL) {
                    // For example, a REASON_SIGNALED exit with status 9 on a device without
                    // low-memory kill reporting maps to LOW_MEMORY. Any other signal, or the same
                    // signal on a device that does report such kills, maps to SIGNALED.
                    return ExitReason.LOW_MEMORY;
                }
                return ExitReason.SIGNALED;
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return ExitReason.USER_REQUESTED;
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return ExitReason.USER_STOPPED;
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return ExitReason.CRASH_NATIVE;
            // Any platform reason code not listed above also maps to UNKNOWN.
            case ApplicationExitInfo.REASON_UNKNOWN:
            default:
                return ExitReason.UNKNOWN;
        }
    }
}
