package activity.moving;

import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.tasks2.DailyRestartConfig;
import app.tasks2.TaskCategory;

import android.content.Context;
import android.content.pm.PackageManager;

import packages.PackageHelper;
import metrics.MetricsReporter;

/**
 * One per process. Combines persisted processStartedAt, appVersion, lastExitReason and
 * installationType with the ExitDetector record to describe how the previous run ended.
 */
public class AppRunTracker {

    /**
     * Information about the previous process exit.
     */
    static class ExitRecord {
        /**
         * pid 0 and timestamp 0 when no previous exit was found.
         */
        final int pid;
        final long timestamp;
        final ExitReason reason;

        ExitRecord(int pid, long timestamp, ExitReason reason) {
            this.pid = pid;
            this.timestamp = timestamp;
            this.reason = reason;
        }
    }

    /**
     * Information about the last run of the app.
     */
    public static class RunSummary {
        /**
         * Holds this process's start time, not the moment the summary was built.
         */
        private final long now;
        private final int pid;
        /**
         * The previous process start, or 0 on the first run.
         */
        private final long startedAt;
        private final long stoppedAt;
        private final ExitReason exitReason;

        RunSummary(long now, int pid, long startedAt, long stoppedAt,
                   ExitReason exitReason) {
            this.now = now;
            this.pid = pid;
            this.startedAt = startedAt;
            this.stoppedAt = stoppedAt;
            this.exitReason = exitReason;
        }

        /**
         * @return When the last app run started.
         */
        public long getStartedAt() {
            return startedAt;
        }

        /**
         * @return When the last app run stopped.
         */
        public long getStoppedAt() {
            return stoppedAt;
        }

        /**
         * @return The reason why the last app run stopped.
         */
        public ExitReason getExitReason() {
            return exitReason;
        }

        /**
         * @return  The duration of the last app run (from app start to app stopped), in milliseconds.
         */
        public long getRunDuration() {
            // Example: started 1,000, stopped 61,000 gives 60,000 ms. With no recorded exit
            // stoppedAt is 0, so the result is negative.
            return getStoppedAt() - getStartedAt();
        }

        /**
         * @return  How long the app has been stopped (from last time app stopped to now).
         */
        public long getStoppedDuration() {
            return now - getStoppedAt();
        }

    }

    /**
     * Set by buildRunSummary and never cleared, so wasReported stays true for the rest of the
     * process.
     */
    private static boolean reported;

    private static volatile AppRunTracker instance;
    private static final Object lock = new Object();

    public static boolean wasReported() {
        return reported;
    }

    /**
     * Gets the current instance of {@link AppRunTracker}. Only one instance
     * can exist for the lifetime of the process.
     *
     * @param context   The app context (use {@link Context#getApplicationContext()}).
     * @return The current instance of {@link AppRunTracker}.
     */
    public static AppRunTracker getInstance(Context context) {
        // Only the first context passed is kept; later calls ignore their argument.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppRunTracker(context);
                }
            }
        }
        return instance;
    }

    private final AppLogger logger =
            new AppLogger(TaskCategory.STOPPED);
    private final Context context;
    private final boolean upgraded;
    private final PersistedValue installationState;
    private final PersistedValue lastExitReason;
    private final boolean neverExited;
    private final long processStartedAt_ts;
    private final long startedAt;
    private final ExitReason exitReason;
    private final boolean exitSelf;
    private boolean exitedByPowerOff;
    private boolean reinstalled;

    private AppRunTracker(Context context) {
        installationState = new PersistedValue("installationType", 0);
        lastExitReason = new PersistedValue("lastExitReason", DailyRestartConfig.UNKNOWN_CODE);
        startedAt = SessionUtils.getServerTimeMillis();
        exitedByPowerOff = false;
        reinstalled = false;

        this.context = context;

        // from process start onward, track the process start timestamp
        PersistedValue processStartedAt = new PersistedValue("processStartedAt",0L);
        processStartedAt_ts = processStartedAt.getLong();

        /*
         * when the app runs for the first time, the processStartedAt will not be present
         * in the storage.  this will tell us that the app has never been run before.
         */
        neverExited = processStartedAt_ts == 0;

        if (neverExited) {
            logger.info(this, "setting last exit reason to app was newly installed (never exited)");
        }

        // track when this process just started
        processStartedAt.setLong(startedAt).commit();

        PersistedValue appVersionValue =
                new PersistedValue("appVersion", 0);

        // Read before the overwrite below. Example: stored 41, installed 42 means upgraded; stored
        // 0 (first run or failed lookup) never counts as an upgrade.
        int currentVersion = appVersionValue.getInt();
        int installedVersion = 0;

        try {
            installedVersion =
                    PackageHelper.getPackageInfo(
                                    context.getPackageManager(),
                                    context.getPackageName(),
                                    PackageManager.GET_META_DATA
                            ).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // the stored version becomes 0
        }
        appVersionValue.setInt(installedVersion).commit();

        // determine if app has been upgraded since last start
        upgraded = (currentVersion != 0 && currentVersion != installedVersion);
        if (upgraded) {
            logger.info(this, "setting last exit reason to app was upgraded");
        }

        if (!installationState.hasValue()) {
            // if the stored installation state is unknown, keep checking until we know it
            logger.info(this, "installation type currently unknown, setting registry subscriber for installation type");
            // Fires once with the first known value, then unsubscribes itself.
            installationState.addListener(new RegistryListener() {
                @Override
                public boolean onValueChanged() {
                    int installationType = getValue().getIntValue();
                    // 1 and 2 are reported; any other value reports nothing but still ends the
                    // subscription.
                    switch(installationType) {
                        case 1:
                            MetricsReporter.getInstance().report(
                                    MetricsReporter.Event.InstallationTypeNew);
                            break;
                        case 2:
                            logger.info(this,"setting last exit reason to app was reinstalled after removal");
                            // Set asynchronously, so buildRunSummary reports APP_REINSTALLED only
                            // if this ran before it, and only on a first run.
                            reinstalled = true;
                            MetricsReporter.getInstance().report(
                                    MetricsReporter.Event.InstallationTypeReinstall);
                    }

                    installationState.unsubscribe();
                    return true;
                }

                @Override
                public void onNotify() {

                }
            });
        }

        // determine the reason why the app last stopped (if known)
        if (lastExitReason.hasValue()) {
            exitReason = ExitReason.fromCode(lastExitReason.getInt());
            // Cleared after reading so the next start sees only a reason recorded during this run.
            lastExitReason.clear();
        }
        else {
            exitReason = ExitReason.UNKNOWN;
        }

        exitSelf = exitReason == ExitReason.EXIT_SELF;
    }

    /**
     * Constructs summary information about the last run of the app
     * and marks it as reported.
     *
     * @return  Summary information about the last run of the app.
     */
    public RunSummary buildRunSummary() {

        reported = true;

        ExitDetector detector = ExitDetectorFactory.getExitDetector(context);
        ExitRecord exitInfo = detector.getExitInfo();
        // Precedence: never exited, then upgraded, power off, exit self, a stored reason, and
        // finally the detector's own reason.
        RunSummary runSummary;

        // if the app has never exited before, this is the very first run
        if (neverExited) {
            if (reinstalled) {
                // if a re-installation is detected, this is reported as a first run but
                // with the special non-reason of re-installed.
                runSummary = new RunSummary(startedAt, exitInfo.pid, processStartedAt_ts, exitInfo.timestamp, ExitReason.APP_REINSTALLED);
            }
            else {
                // if the app is newly installed, report as never exited only
                runSummary = new RunSummary(startedAt, exitInfo.pid, processStartedAt_ts, exitInfo.timestamp, ExitReason.NEVER_EXITED);
            }
        }
        else if (upgraded) {
            // if the app has been upgraded, report the upgraded exit reason
            runSummary = new RunSummary(startedAt, exitInfo.pid, processStartedAt_ts, exitInfo.timestamp, ExitReason.APP_UPGRADED);
        }
        else if(exitedByPowerOff) {
            runSummary = new RunSummary(startedAt, exitInfo.pid, processStartedAt_ts, exitInfo.timestamp, ExitReason.DEVICE_POWER_OFF);
        }
        else if (exitSelf) {
            runSummary = new RunSummary(startedAt, exitInfo.pid, processStartedAt_ts, exitInfo.timestamp, ExitReason.EXIT_SELF);
        }
        else if (exitReason != ExitReason.UNKNOWN) {

            // prefer the stored exit reason
            runSummary = new RunSummary(startedAt, exitInfo.pid, processStartedAt_ts, exitInfo.timestamp, exitReason);
        }
        else {
            // otherwise, report the actual exit reason as determined by the ExitDetector
            runSummary = new RunSummary(startedAt, exitInfo.pid, processStartedAt_ts, exitInfo.timestamp, exitInfo.reason);
        }

        logger.trace(
                this,
                "last app run was " + runSummary.getRunDuration() + "ms and it has been stopped for " + runSummary.getStoppedDuration() + "ms, exit reason was: " + runSummary.getExitReason().name()
        );

        return runSummary;
    }

    /**
     * Marks the last exit reason as a power off.
     */
    public void markPoweredOff() {
        logger.info(this,"setting last exit reason to phone was powered off");
        // Not persisted; it only affects a summary built later in this same process.
        exitedByPowerOff = true;
    }

    /**
     * @return The time elapsed since the app has been started.
     */
    public long getElapsedSinceStart() {
        // Measured from this process's start, not the previous one's.
        return SessionUtils.getServerTimeMillis() - startedAt;
    }

}
