package app.defect;

import acorn.core.LibraryLoader;
import android.app.ActivityManager;
import app.store.Logger;

/**
 * Where the log manager gets its console logger, and whether the device runs in a test harness,
 * where logs are neither reset nor cleaned.
 */
final class LogFactory {
    private LogFactory() {
    }

    static Logger createLogger() {
        return LibraryLoader.getLibrary().getProfile();
    }

    static boolean isTestMode() {
        return ActivityManager.isRunningInTestHarness();
    }
}
