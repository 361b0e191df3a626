/*
 * Routes each log call to a LogManager subsystem and, when the platform library is initialized,
 * also to the library profile's matching log method. A call is dropped unless the subsystem's
 * level value has the bit for its severity set: 1 for debug, 2 info, 4 warn, 8 error, 0x10
 * critical; trace does not return early on this check. Static methods take the subsystem per call,
 * build a fresh LogFormatter each time and forward to the profile whenever the library is
 * initialized. Instance methods use the constructor's category, one shared formatter that setQuiet
 * toggles, and a consoleEnabled flag that gates only the profile copy. Throwable variants append a
 * printed stack trace to the message.
 */
package app.defect;

import app.store.Platform;

import acorn.core.LibraryLoader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

/**
 * Logging interface.
 */
public class AppLogger {

  /**
   * Subsystem whose level bits, backend and enable flag every instance method and setter reads;
   * fixed at construction.
   */
  private final Subsystem category;
  /**
   * One formatter per logger instance, so setQuiet on this logger affects only its instance calls,
   * not the static methods, which each build their own.
   */
  private final LogFormatter formatter = new LogFormatter();
  /**
   * Gates only the copy sent to the library profile; entries still reach the LogManager when this
   * is false. Starts true.
   */
  private boolean consoleEnabled = true;

  /**
   * Create an application logger with the specified category.
   *
   * @param category Subsystem used to determine logger settings.
   */
  public AppLogger(Subsystem category) {
    this.category = category;
  }

  /**
   * Severity bit 0x10 must be set in the subsystem's level; the profile receives the entry through
   * logError, prefixed with the caller's class name and a colon.
   */
  public static void critical(Subsystem level, Class caller, String message) {
    Platform library = LibraryLoader.getLibrary();
    LogManager manager = LogManager.getInstance();
    LogFormatter formatter = new LogFormatter();
    if ((manager.getLevel(level.getValue()) & 0x10) == 0) {
      return;
    }
    manager.logToSubsystem(level,
        formatter.format(level, " CRIT", caller.getName(), message));
    if (library.isInitialized()) {
      library.getProfile()
          .logError(level, caller.getName() + ": " + message);
    }
  }

  /**
   * Bit 1 enables debug; levels are bit sets, not thresholds, so a level of 0x0C passes warn and
   * error but drops debug, info and critical.
   */
  public static void debug(Subsystem level, Class caller, String message) {
    Platform library = LibraryLoader.getLibrary();
    LogManager manager = LogManager.getInstance();
    LogFormatter formatter = new LogFormatter();
    if ((manager.getLevel(level.getValue()) & 1) == 0) {
      return;
    }
    manager.logToSubsystem(level,
        formatter.format(level, "DEBUG", caller.getName(), message));
    if (library.isInitialized()) {
      library.getProfile().logDebug(level, caller.getName() + ": " + message);
    }
  }

  public static void error(Subsystem level, Class caller, String message) {
    Platform library = LibraryLoader.getLibrary();
    LogManager manager = LogManager.getInstance();
    LogFormatter formatter = new LogFormatter();
    if ((manager.getLevel(level.getValue()) & 8) == 0) {
      return;
    }
    manager.logToSubsystem(level,
        formatter.format(level, "ERROR", caller.getName(), message));
    if (library.isInitialized()) {
      library.getProfile().logError(level, caller.getName() + ": " + message);
    }
  }

  /**
   * The stack trace text is rendered twice, once for each destination; when t is null or has an
   * UnknownHostException in its cause chain, the message ends with a bare newline.
   */
  public static void error(Subsystem level, Class caller, String message, Throwable t) {
    Platform library = LibraryLoader.getLibrary();
    LogManager manager = LogManager.getInstance();
    LogFormatter formatter = new LogFormatter();
    if ((manager.getLevel(level.getValue()) & 8) == 0) {
      return;
    }
    manager.logToSubsystem(level,
        formatter.format(level, "ERROR", caller.getName(), message + '\n'
            + stackTraceString(t)));
    if (library.isInitialized()) {
      library.getProfile()
          .logError(level, caller.getName() + ": " + message + '\n' + stackTraceString(t));
    }
  }

  /**
   * Takes a free-form sender string instead of a class and uses it verbatim as the source name.
   */
  public static void error(Subsystem level, String sender, String message) {
    Platform library = LibraryLoader.getLibrary();
    LogManager manager = LogManager.getInstance();
    LogFormatter formatter = new LogFormatter();
    if ((manager.getLevel(level.getValue()) & 8) == 0) {
      return;
    }
    manager.logToSubsystem(level,
        formatter.format(level, "ERROR", sender, message));
    if (library.isInitialized()) {
      library.getProfile().logError(level, sender + ": " + message);
    }
  }

  /**
   * Returns the raw bit set for the subsystem from the shared LogManager; instance methods test
   * their severity bit against this value before doing any other work.
   */
  public static int getLevel(Subsystem level) {
    return LogManager.getInstance().getLevel(level.getValue());
  }

  /**
   * Renders t's full printStackTrace output into a string, but first walks the cause chain and
   * returns empty when any link is an UnknownHostException, so host lookup failures log only the
   * message.
   */
  private static String stackTraceString(Throwable t) {
    if (t == null) {
      return "";
    }
    Throwable cause = t;
    while (cause != null) {
      if (cause instanceof UnknownHostException) {
        return "";
      }
      cause = cause.getCause();
    }
    StringWriter out = new StringWriter();
    PrintWriter writer = new PrintWriter(out);
    t.printStackTrace(writer);
    // Flush so buffered PrintWriter output reaches the StringWriter before it is read.
    writer.flush();
    return out.toString();
  }

  public static void info(Subsystem level, Class caller, String message) {
    Platform library = LibraryLoader.getLibrary();
    LogManager manager = LogManager.getInstance();
    LogFormatter formatter = new LogFormatter();
    if ((manager.getLevel(level.getValue()) & 2) == 0) {
      return;
    }
    manager.logToSubsystem(level,
        formatter.format(level, " INFO", caller.getName(), message));
    if (library.isInitialized()) {
      library.getProfile().logInfo(level, caller.getName() + ": " + message);
    }
  }

  public static void info(Subsystem level, String sender, String message) {
    Platform library = LibraryLoader.getLibrary();
    LogManager manager = LogManager.getInstance();
    LogFormatter formatter = new LogFormatter();
    if ((manager.getLevel(level.getValue()) & 2) == 0) {
      return;
    }
    manager.logToSubsystem(level,
        formatter.format(level, " INFO", sender, message));
    if (library.isInitialized()) {
      library.getProfile().logInfo(level, sender + ": " + message);
    }
  }

  /**
   * The level value is read here but never used to return early, so trace output reaches the
   * LogManager and, if initialized, the profile's logTrace whatever the level bits.
   */
  public static void trace(Subsystem level, Class caller, String message) {
    Platform library = LibraryLoader.getLibrary();
    LogManager manager = LogManager.getInstance();
    LogFormatter formatter = new LogFormatter();
    if ((getLevel(level) & 1) == 0) {
      // Always update the log manager with trace data.
    }
    manager.logToSubsystem(level,
        formatter.format(level, "TRACE", caller.getName(), message));
    if (library.isInitialized()) {
      library.getProfile().logTrace(level, caller.getName() + ": " + message);
    }
  }

  public static void warn(Subsystem level, Class caller, String message) {
    Platform library = LibraryLoader.getLibrary();
    LogManager manager = LogManager.getInstance();
    LogFormatter formatter = new LogFormatter();
    if ((manager.getLevel(level.getValue()) & 4) == 0) {
      return;
    }
    manager.logToSubsystem(level,
        formatter.format(level, " WARN", caller.getName(), message));
    if (library.isInitialized()) {
      library.getProfile().logWarning(level, caller.getName() + ": " + message);
    }
  }

  public static void warn(Subsystem level, String sender, String message) {
    Platform library = LibraryLoader.getLibrary();
    LogManager manager = LogManager.getInstance();
    LogFormatter formatter = new LogFormatter();
    if ((manager.getLevel(level.getValue()) & 4) == 0) {
      return;
    }
    manager.logToSubsystem(level,
        formatter.format(level, " WARN", sender, message));
    if (library.isInitialized()) {
      library.getProfile().logWarning(level, sender + ": " + message);
    }
  }

  /**
   * The level is checked before touching LogManager or the library, so a disabled severity costs
   * one lookup; the source name is the runtime class of caller, not a Class argument.
   */
  public final void critical(Object caller, String message) {
    if ((AppLogger.getLevel(category) & 0x10) == 0) {
      return;
    }
    LogManager manager = LogManager.getInstance();
    manager.logToSubsystem(category,
        formatter.format(category, " CRIT", caller.getClass().getName(),
            message));
    // Profile forwarding needs both an initialized library and consoleEnabled; the LogManager
    // write above happens regardless of consoleEnabled.
    if (LibraryLoader.getLibrary().isInitialized() && consoleEnabled) {
      LibraryLoader.getLibrary().getProfile()
          .logError(category, caller.getClass().getName() + ": " + message);
    }
  }

  /**
   * Asks the LogManager to roll this category's backend; no level check applies.
   */
  public void flush() {
    LogManager.getInstance().rollBackend(category.getValue());
  }

  public final void debug(Object caller, String message) {
    if ((AppLogger.getLevel(category) & 1) == 0) {
      return;
    }
    LogManager manager = LogManager.getInstance();
    manager.logToSubsystem(category,
        formatter.format(category, "DEBUG", caller.getClass().getName(),
            message));
    if (LibraryLoader.getLibrary().isInitialized() && consoleEnabled) {
      LibraryLoader.getLibrary().getProfile()
          .logDebug(category, caller.getClass().getName() + ": " + message);
    }
  }

  public final void error(Object caller, String message) {
    if ((AppLogger.getLevel(category) & 8) == 0) {
      return;
    }
    LogManager manager = LogManager.getInstance();
    manager.logToSubsystem(category,
        formatter.format(category, "ERROR", caller.getClass().getName(),
            message));
    if (LibraryLoader.getLibrary().isInitialized() && consoleEnabled) {
      LibraryLoader.getLibrary().getProfile()
          .logError(category, caller.getClass().getName() + ": " + message);
    }
  }

  public final void error(Object caller, String message, Throwable t) {
    if ((AppLogger.getLevel(category) & 8) == 0) {
      return;
    }
    LogManager manager = LogManager.getInstance();
    manager.logToSubsystem(category,
        formatter.format(category, "ERROR", caller.getClass().getName(),
            message + '\n' + stackTraceString(t)));
    if (LibraryLoader.getLibrary().isInitialized() && consoleEnabled) {
      LibraryLoader.getLibrary().getProfile()
          .logError(category,
              caller.getClass().getName() + ": " + message + '\n'
                  + stackTraceString(t));
    }
  }

  /**
   * The enable flag is stored in the shared LogManager under the category value, so it is not held
   * by this instance alone.
   */
  public void setLogEnabled(boolean enabled) {
    LogManager.getInstance().setSubsystemEnabled(category.getValue(), enabled);
  }

  public final void info(Object caller, String message) {
    if ((AppLogger.getLevel(category) & 2) == 0) {
      return;
    }
    LogManager manager = LogManager.getInstance();
    manager.logToSubsystem(category,
        formatter.format(category, " INFO", caller.getClass().getName(),
            message));
    if (LibraryLoader.getLibrary().isInitialized() && consoleEnabled) {
      LibraryLoader.getLibrary().getProfile()
          .logInfo(category, caller.getClass().getName() + ": " + message);
    }
  }

  /**
   * Appends the stack trace the same way the error variant does; the static methods have no info
   * counterpart taking a throwable.
   */
  public final void info(Object caller, String message, Throwable t) {
    if ((AppLogger.getLevel(category) & 2) == 0) {
      return;
    }
    LogManager manager = LogManager.getInstance();
    manager.logToSubsystem(category,
        formatter.format(category, " INFO", caller.getClass().getName(),
            message + '\n' + stackTraceString(t)));
    if (LibraryLoader.getLibrary().isInitialized() && consoleEnabled) {
      LibraryLoader.getLibrary().getProfile()
          .logInfo(category,
              caller.getClass().getName() + ": " + message + '\n'
                  + stackTraceString(t));
    }
  }

  /**
   * Affects only later instance calls on this object; static methods ignore it.
   */
  public void setConsoleEnabled(boolean enabled) {
    consoleEnabled = enabled;
  }

  /**
   * Writes the text straight to the category's backend, skipping level bits, formatting and
   * profile forwarding.
   */
  public void setTag(String message) {
    LogManager.getInstance().writeToBackend(category.getValue(), message);
  }

  /**
   * Passing true disables this instance's formatter; how a disabled formatter renders is decided
   * in LogFormatter.
   */
  public void setQuiet(boolean isQuiet) {
    formatter.setEnabled(!isQuiet);
  }

  public final void trace(Object caller, String message) {
    if ((AppLogger.getLevel(category) & 1) == 0) {
      // Always update the log manager with trace data.
    }
    LogManager manager = LogManager.getInstance();
    manager.logToSubsystem(category,
        formatter.format(category, "TRACE", caller.getClass().getName(),
            message));
    if (LibraryLoader.getLibrary().isInitialized() && consoleEnabled) {
      LibraryLoader.getLibrary().getProfile()
          .logTrace(category, caller.getClass().getName() + ": " + message);
    }
  }

  public final void warn(Object caller, String message) {
    if ((AppLogger.getLevel(category) & 4) == 0) {
      return;
    }
    LogManager manager = LogManager.getInstance();
    manager.logToSubsystem(category,
        formatter.format(category, " WARN", caller.getClass().getName(),
            message));
    if (LibraryLoader.getLibrary().isInitialized() && consoleEnabled) {
      LibraryLoader.getLibrary().getProfile()
          .logWarning(category, caller.getClass().getName() + ": " + message);
    }
  }

  /**
   * Tests bit 4 and appends the stack trace under the same rules as the error variant taking a
   * throwable.
   */
  public final void warn(Object caller, String message, Throwable t) {
    if ((AppLogger.getLevel(category) & 4) == 0) {
      return;
    }
    LogManager manager = LogManager.getInstance();
    manager.logToSubsystem(category,
        formatter.format(category, " WARN", caller.getClass().getName(),
            message + '\n' + stackTraceString(t)));
    if (LibraryLoader.getLibrary().isInitialized() && consoleEnabled) {
      LibraryLoader.getLibrary().getProfile()
          .logWarning(category,
              caller.getClass().getName() + ": " + message + '\n'
                  + stackTraceString(t));
    }
  }

}
