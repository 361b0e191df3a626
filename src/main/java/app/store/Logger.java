/*
 * Declares a logger that writes messages at debug, error, info, trace, verbose and warning levels,
 * each tagged with a Subsystem. It also formats throwables as strings, takes a numeric level, and
 * can be reset or closed.
 */
package app.store;

import app.defect.Subsystem;

public interface Logger {
    void close();

    String formatError(Throwable th);

    String getLogName();

    void logDebug(Subsystem subsystem, String str);

    void logError(Subsystem subsystem, String str);

    void logInfo(Subsystem subsystem, String str);

    void logTrace(Subsystem subsystem, String str);

    void logVerbose(Subsystem subsystem, String str);

    void logWarning(Subsystem subsystem, String str);

    void reset();

    void setLevel(int level);
}
