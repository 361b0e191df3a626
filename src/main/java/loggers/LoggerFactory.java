/*
 * Hands out one shared console logger that writes to the Android log under one tag, each message
 * prefixed by its subsystem's name. Every log method maps to an Android priority and passes one
 * filter, so setLevel and reset change what all of them write.
 */
package loggers;

import android.util.Log;

import app.defect.Subsystem;
import app.store.Logger;

/** The platform library's console logger, writing to the Android log. */
public final class LoggerFactory {
    /**
     * Created once when the class loads; every getLogger caller gets this instance, so a level set
     * through one caller applies to all.
     */
    private static final Logger LOGGER = new ConsoleLogger();

    private LoggerFactory() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    /** Writes each message under the "acorn" tag, prefixed by its subsystem, from the set level up. */
    private static final class ConsoleLogger implements Logger {
        /**
         * Volatile so a level set on one thread is seen on others; VERBOSE is the lowest priority,
         * so by default nothing is dropped.
         */
        private volatile int level = Log.VERBOSE;

        private void log(int priority, Subsystem subsystem, String message) {
            // Android priorities run VERBOSE 2 to ERROR 6; at level Log.INFO (4), logDebug (3) is
            // dropped and logWarning (5) is written.
            if (priority >= level) {
                Log.println(priority, getLogName(), subsystem.getName() + ": " + message);
            }
        }

        @Override
        public void close() {
        }

        @Override
        public String formatError(Throwable th) {
            return Log.getStackTraceString(th);
        }

        @Override
        public String getLogName() {
            return "acorn";
        }

        @Override
        public void logDebug(Subsystem subsystem, String str) {
            log(Log.DEBUG, subsystem, str);
        }

        @Override
        public void logError(Subsystem subsystem, String str) {
            log(Log.ERROR, subsystem, str);
        }

        @Override
        public void logInfo(Subsystem subsystem, String str) {
            log(Log.INFO, subsystem, str);
        }

        @Override
        public void logTrace(Subsystem subsystem, String str) {
            log(Log.VERBOSE, subsystem, str);
        }

        @Override
        public void logVerbose(Subsystem subsystem, String str) {
            log(Log.VERBOSE, subsystem, str);
        }

        @Override
        public void logWarning(Subsystem subsystem, String str) {
            log(Log.WARN, subsystem, str);
        }

        /** Back to logging every level. */
        @Override
        public void reset() {
            level = Log.VERBOSE;
        }

        /** The lowest Android log priority written, e.g. Log.INFO. */
        @Override
        public void setLevel(int level) {
            this.level = level;
        }
    }
}
