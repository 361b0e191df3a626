package app.defect;

import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.store.FileSystemEntry;
import app.store.Logger;
import app.store.Session;
import app.task.ManagedTask;
import app.task.TaskId;
import app.task.TaskTimer;
import app.timer.TimerScheduler;
import acorn.core.LibraryLoader;
import acorn.core.SdkConfig;
import acorn.core.SessionUtils;
import files.FileFilter;
import files.FileOutputProvider;
import files.FirmwareFile;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages logging backends, subsystem levels and cleanup of the log directory.
 */
public class LogManager extends ManagedTask {

  /**
   * Simple timer task for triggering cleanup of old logs.
   */
  private static class CleanLogsTask extends TaskTimer {

    /**
     * Creates a timer task with the specified name and the target task.
     *
     * @param taskId the target task of the timer
     */
    CleanLogsTask(TaskId taskId) {
      // Created only by isOpen with this manager's task id and scheduled there to repeat every
      // cleanIntervalMs; handleTimer then runs the cleanup.
      super("cleanLogsTimer", taskId);
    }

  }

  /**
   * File name filter that matches names starting with the given prefix and ending in <code>.log</code>
   */
  static class PrefixLogFilter implements FileFilter {
    /**
     * The prefix is a file backend's user name, so each backend's logs are found by file name
     * alone.
     */
    final String prefix;
    
    PrefixLogFilter(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public boolean accept(FileSystemEntry dir, String name) {
      // The directory argument is ignored. A match needs both the prefix and the .log suffix: with
      // prefix "main", "main.log" matches and "main.txt" does not.
      return name.startsWith(prefix) && name.endsWith(".log");
    }
    
  }

  /** Time in milliseconds between successive cleaning tasks */
  private static long cleanIntervalMs = 86400000L;
  /** One and only instance of this class */
  private static LogManager instance;

  /**
   * Returns the system log directory as a file.
   *
   * @return the log directory
   */
  public static FirmwareFile getLogDirectory() {
    return new FirmwareFile(findSystemLogDirectory());
  }

  /**
   * Guards the assignment of backends to subsystems.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * True while the log directory is being cleaned
   */
  private boolean cleaning;
  /** Specialized timer that triggers the cleaning task */
  private TaskTimer cleanTimer;
  /**
   * File name filter that matches crash logs of the form <code>crash-*.log</code>
   */
  private final FileFilter crashLogFilter = (dir, name) -> name.startsWith("crash-") && name.endsWith(".log");
  /**
   * Backends keyed by user name. addBackend keeps the first backend per name, and
   * removeUnusedBackends drops any backend that no subsystem points to.
   */
  private final HashMap backends = new HashMap();
  private final Logger logger = LogFactory.createLogger();
  /** Flag indicating if this manager is enabled */
  private boolean enabled = true;
  /**
   * Resolved once at construction. It is null when the file system path cannot be read, and every
   * directory operation here is then skipped.
   */
  private final String logDirectory = findSystemLogDirectory();
  private final PersistedValue mainLog;
  private final PersistedValue fileTraceLog;
  private final PersistedValue mdbeLog;
  private final PersistedValue debugLog;
  /**
   * Number of subsystems the per-subsystem lists are sized for; updated when the number of subsystems grows.
   */
  private int subsystemCount;
  /**
   * Per-subsystem lists indexed by Subsystem.getValue(). levels, subsystemBackends and
   * subsystemEnabled always grow together, so they stay the same length.
   */
  private final List levels;
  /**
   * Backend assigned to each subsystem. Reassignment happens under the write lock of {@link #lock}.
   */
  private final List subsystemBackends;
  /**
   * Kept per subsystem so setBackendForSubsystem can apply the flag to a backend assigned later.
   */
  private final List subsystemEnabled;

  /**
   * Creates the system instance of the log manager.
   */
  private LogManager() {
    // Private: the single instance comes only from getInstance.
    super(TaskId.LOGMGR);

    if (!LogFactory.isTestMode()) {
      logger.reset();
    }

    // The interval is static, so this shortens the cleanup period to 300000 ms. It also changes
    // the age unit used by filterOldLogs.
    if (SessionUtils.isSyncEnabled()) {
      LogManager.cleanIntervalMs = 300000L;
    }

    // mainLog sets the status of non-file backends; fileTraceLog sets that of file backends and of
    // the logger.
    mainLog = new PersistedValue("TMML", 32768);
    fileTraceLog = new PersistedValue("TMFTL", 5 * 1024 * 1024);

    mdbeLog = new PersistedValue("MDBE", SdkConfig.mdbeEnabled);
    debugLog = new PersistedValue("DL", SdkConfig.dlSettings);

    // every subsystem starts at level 0 with the boot backend
    subsystemCount = Subsystem.count();
    levels = new ArrayList(subsystemCount);
    subsystemBackends = new ArrayList(subsystemCount);
    subsystemEnabled = new ArrayList(subsystemCount);

    // Every subsystem starts on one shared boot sink. It is registered only after the lists are
    // filled, and applyConfiguration later looks the default backend up under the key "boot".
    BootLogSink boot = new BootLogSink(mainLog.getValue());
    for (int i = 0; i < subsystemCount; ++i) {
      levels.add(Integer.valueOf(0));
      subsystemBackends.add(boot);
      subsystemEnabled.add(Boolean.TRUE);
    }
    addBackend(boot);

  }

  /**
   * Remove logs that exceed the maximum age for the specified file listing. The max logs age is 10 days
   * for backend logs and 5 days for crash logs.
   *
   * @param logs array of files to examine
   * @param except name of file to exclude from listing or <code>null</code> if no exception
   * @param days maximum age in days in file to allow
   * @return filtered file list
   */
  private List filterOldLogs(final FirmwareFile[] logs, final String except, final int days) {
    // Returns null only for a null listing. Files older than the limit are deleted as a side
    // effect; the rest come back newest first.
    if (logs == null) {
      return null;
    }
    // The limit is counted in clean intervals, not fixed days: 10 * 86400000 = 864000000 ms
    // normally, and 10 * 300000 = 3000000 ms with sync enabled.
    long minTime = SessionUtils.getServerTimeMillis() - days * LogManager.cleanIntervalMs;
    List logFiles = new ArrayList();
    for (FirmwareFile logFile : logs) {
      // The excluded name, a backend's current file, is neither kept nor deleted, so it never
      // counts toward usage.
      if (except != null && except.equals(logFile.getName())) {
        continue;
      }
      if (logFile.getLastModified() >= minTime) {
        // Insert before the first older file. This keeps the list sorted by last-modified time
        // descending, so the last element is always the oldest; ties go after existing entries.
        ListIterator iterator = logFiles.listIterator();
        while (iterator.hasNext()) {
          FirmwareFile file = (FirmwareFile) iterator.next();
          if (logFile.getLastModified() > file.getLastModified()) {
            // Step back so add() lands before the older file. If no file is older, the iterator is
            // at the end and the file is appended.
            iterator.previous();
            break;
          }
        }
        iterator.add(logFile);
      } else {
        logger.logVerbose(Subsystem.LOGMGR, "CleanLogs: too many files; discarding log file:" + logFile.getName());
        logFile.delete();
      }
    }
    return logFiles;
  }

  /**
   * Runs from the clean timer. It returns at once in test mode, before the singleton exists, or
   * while cleaning is already true; that flag is checked before the monitor is taken.
   */
  private void cleanLogDirectory2() {
    if (instance == null || LogFactory.isTestMode()) {
      return;
    }
    if (logDirectory == null) {
      logger.logDebug(Subsystem.LOGMGR, "cleanLogDirectory(): unable to clean logs: no log directory");
      return;
    }
    FirmwareFile dir = new FirmwareFile(logDirectory);
    if (!cleaning) {
      synchronized (this) {
        cleaning = true;
        logger.logVerbose(Subsystem.LOGMGR, "cleanLogDirectory(): log directory cleaning running");
        // used starts again at zero for each file backend. Crash logs are listed and
        // counted again for each file backend.
        Iterator iterator = backends.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry entry = (Map.Entry) iterator.next();
          Session backend = (Session) entry.getValue();
          if (backend.getCredentials().equals(BackendType.FILE)) {
            long used = 0;
            FirmwareFile[] logs = dir.listFilesFiltered(new PrefixLogFilter(backend.getUsername()));
            List logFiles = null;
            List crashFiles = null;
            if (logs != null) {
              // Age limit of 10 units for backend logs, leaving out the backend's current file
              // named by its session id.
              logFiles = filterOldLogs(logs, backend.getSessionId(), 10);
              for (FirmwareFile logFile : (List<FirmwareFile>) logFiles) {
                used += logFile.length();
              }
            }
            FirmwareFile[] crashLogs = dir.listFilesFiltered(crashLogFilter);
            if (crashLogs != null) {
              // Crash logs get the shorter limit of 5 units and have no excluded file.
              crashFiles = filterOldLogs(crashLogs, null, 5);
              for (FirmwareFile crashFile : (List<FirmwareFile>) crashFiles) {
                used += crashFile.length();
              }
            }
            long size = dir.getTotalSpace();
            // A zero total size would make isOverUsageLimit divide by zero.
            if (size != 0 && isOverUsageLimit(used, size)) {
              discardLogsOverLimit(used, size, logFiles, crashFiles);
            }
          }
        }
        cleaning = false;
        logger.logVerbose(Subsystem.LOGMGR, "cleanLogDirectory(): log directory cleaning complete");
      }
    }
  }

  /**
   * A backend is unused when no subsystem entry has the same user name. Keys are collected first
   * and removed afterwards, because removing from the HashMap while iterating its entry set would
   * throw ConcurrentModificationException.
   */
  private void removeUnusedBackends() {
    List unused = new ArrayList();
    Iterator iterator = backends.entrySet().iterator();
    backends:
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      Iterator subIterator = subsystemBackends.iterator();
      while (subIterator.hasNext()) {
        if (((Session) entry.getValue()).getUsername().equals(((Session) subIterator.next()).getUsername())) {
          continue backends;
        }
      }
      unused.add((String) entry.getKey());
    }
    for (String key : (List<String>) unused) {
      Session backend = (Session) backends.remove(key);
      if (backend != null) {
        // Refreshed with true here, but with false in close on shutdown.
        backend.refresh(true);
        if (backend.getUserInfo() != null) {
          TaskId.removeTransient(backend.getUserInfo());
        }
      }
    }
  }

  /**
   * Returns the singleton instance of this class
   *
   * @return the singleton instance of this class
   */
  public synchronized static LogManager getInstance() {
    // Created lazily under the class monitor. close clears instance, so a call after shutdown
    // builds a new manager.
    if (instance == null) {
      instance = new LogManager();
    }
    return instance;
  }

  /**
   * Returns the path of the system log directory.
   *
   * @return system log directory, or <code>null</code> if it cannot be opened
   */
  private static String findSystemLogDirectory() {
    // Returns null on failure, which callers treat as having no log directory.
    try {
      return LibraryLoader.getLibrary().getFileSystem().readLine();
    } catch (IOException e) {
      System.err.print("ERROR: failed to open new system log directory: logging unavailable");
    }
    return null;
  }

  /**
   * Each round deletes the oldest entry of each list, one log and one crash file, and subtracts
   * their sizes until usage is back within 30%. Both lists must be ordered newest first, as
   * filterOldLogs returns them.
   */
  private void discardLogsOverLimit(long used, long size, List logFiles, List crashFiles) {

    // The loop also stops once empty is true. That needs a non-null, empty log list and a crash
    // list that is null or empty.
    boolean empty = false;
    while (isOverUsageLimit(used, size)) {
      if (logFiles != null) {
        if (!logFiles.isEmpty()) {
          FirmwareFile lruFile = (FirmwareFile) logFiles.get(logFiles.size() - 1);
          logger.logVerbose(Subsystem.LOGMGR,
              "cleanLogDirectory(): file system usage limit reached; discarding log file:" + lruFile.getName());
          used -= lruFile.length();
          lruFile.delete();
          logFiles.remove(logFiles.size() - 1);
        }
        empty = logFiles.isEmpty();
      }

      if (crashFiles != null) {
        if (!crashFiles.isEmpty()) {
          FirmwareFile lruFile = (FirmwareFile) crashFiles.get(crashFiles.size() - 1);
          logger.logVerbose(Subsystem.LOGMGR,
              "cleanLogDirectory(): file system usage limit reached; discarding crash file:" + lruFile.getName());
          used -= lruFile.length();
          lruFile.delete();
          crashFiles.remove(crashFiles.size() - 1);
        }
        empty &= crashFiles.isEmpty();
      }

      if (empty) {
        break;
      }
    }
  }

  /**
   * Integer percent compared with 30: used 31 of size 100 gives 31, so true; 309 of 1000 gives 30,
   * so false. size must be non-zero.
   */
  private boolean isOverUsageLimit(long used, long size) {
    return used * 100 / size > 30;
  }

  /**
   * Assigns the specified backend to a subsystem which indicates that its associated log information is to be directed
   * to this backend for processing. Items held by the previous backend are passed on to the new one.
   *
   * @param subsystem subsystem to retrieve backend
   * @param backend backend to assign to a subsystem
   */
  private void setSubsystemBackend(int subsystem, Session backend) {
    // Items the previous backend holds are replayed into the new one before the swap, so they
    // carry over; a backend kept in place is not replayed into itself. Both callers hold the
    // write lock of lock.
    List loggable = ((Session) subsystemBackends.get(subsystem)).getItems();
    if (loggable != null && subsystemBackends.get(subsystem) != backend) {
      for (String message : (List<String>) loggable) {
        backend.authenticate(message);
      }
    }
    subsystemBackends.set(subsystem, backend);
  }

  /**
   * Applies changes in the configuration debug log to the backends and levels.
   */
  private void applyConfiguration() {
    // for the case where the number of subsystems increases while the manager is running
    final int currentCount = Subsystem.count();
    // The lists are sized when built. Subsystems registered later are appended at level 0,
    // enabled, on the boot backend, which is recreated if it was removed. Fewer subsystems than
    // list entries raises a RuntimeException.
    if (subsystemBackends.size() < currentCount) {
      Session defaultBackend = (Session) backends.get("boot");
      if (defaultBackend == null) {
        defaultBackend = new BootLogSink(mainLog.getValue());
        backends.put(defaultBackend.getUsername(), defaultBackend);
      }
      lock.writeLock().lock();
      try {
        while (subsystemBackends.size() < currentCount) {
          levels.add(Integer.valueOf(0));
          subsystemBackends.add(defaultBackend);
          subsystemEnabled.add(Boolean.TRUE);
        }
        subsystemCount = currentCount;
      } finally {
        lock.writeLock().unlock();
      }
    } else if (subsystemBackends.size() > currentCount) {
      // this case should never happen
      throw new RuntimeException("no of subsystems unexpectedly decreased - this is not supported");
    }

    logger.logInfo(Subsystem.LOGMGR, "setting debug to: " + debugLog.getString());

    try {
      // Expects an array of objects with "nam" (a subsystem name or "all"), "lvl" and an optional
      // "dst". On a parse error, whatever was applied before it stays, and unused backends are
      // still removed.
      final JsonArray debugSettings = new JsonArray(debugLog.getString());
      JsonObject entry;
      // first set all the logging levels
      for (int i = 0; i < debugSettings.length(); ++i) {
        entry = debugSettings.get(i);
        String subsystem = entry.getString("nam");
        final int level = entry.getInt("lvl");
        String device = entry.optString("dst");

        if (subsystem.equals("all")) {
          setAllLevels(level);
          if (device != null) {
            // The backend is looked up by the entry's name and created only if none is registered
            // under it. "file" makes a file backend named "all", "server" an HttpLogSink, and
            // anything else a file backend named after dst. The backend registered under the new
            // one's user name is the one assigned.
            Session backend = (Session) backends.get(subsystem);
            if (backend == null) {
              if (device.equals("file")) {
                backend = LibraryLoader.getLibrary().createAccount(BackendType.FILE, "all");
              } else if (device.equals("server")) {
                backend = new HttpLogSink();
              } else {
                backend = LibraryLoader.getLibrary().createAccount(BackendType.FILE, device);
              }
            }
            backend = addBackend(backend);
            setBackendForAll(backend);
          }
        }
      }
      // now set the debug levels for the individual subsystems so that all logs are redirected
      // appropriately
      for (int i = 0; i < debugSettings.length(); ++i) {
        entry = debugSettings.get(i);
        String subsystem = entry.getString("nam");
        final int level = entry.getInt("lvl");
        String device = entry.optString("dst");

        if (!subsystem.equals("all")) {
          // Names match ignoring case; unknown names are skipped.
          Subsystem id = Subsystem.findByName(subsystem);
          if (id != null) {
            setSubsystemLevel(id, level);
            if (device != null) {
              Session backend = (Session) backends.get(subsystem);
              if (backend == null) {
                if (device.equals("file")) {
                  backend = LibraryLoader.getLibrary().createAccount(BackendType.FILE, "all");
                } else if (device.equals("server")) {
                  backend = new HttpLogSink();
                } else {
                  backend = LibraryLoader.getLibrary().createAccount(BackendType.FILE, device);
                }
              }
              backend = addBackend(backend);
              setBackendForSubsystem(id, backend);
            }
          }
        }
      }
    } catch (JsonException e) {
      logger.logDebug(Subsystem.LOGMGR, "AgsLogManager OTA: DL parse error: " + e);
    }
    // Runs after every apply, so backends no longer assigned to any subsystem are refreshed and
    // dropped.
    this.removeUnusedBackends();
  }

  /**
   * Adds a crash log to the file system for the specified task, writes the specified message, the
   * exception and its stack trace to the log file.
   *
   * @param taskName name of task experiencing an exception
   * @param origin instance that task was operating on
   * @param message message to associate with event
   * @param t throwable to write with log
   */
  public static void writeCrashLog2(String taskName, Object origin, String message, Throwable t) {
    // origin and t are dereferenced below, so both must be non-null.
    Logger logger = LibraryLoader.getLibrary().getProfile();
    String parentDirectory;
    try {
      parentDirectory = LibraryLoader.getLibrary().getFileSystem().readLine();
    } catch (IOException e) {
      logger.logDebug(Subsystem.LOGMGR, "no log directory found");
      return;
    }
    StringBuilder buffer = new StringBuilder();
    buffer.append("Time: ").append(SessionUtils.formatIsoTime(SessionUtils.getServerTimeMillis()));
    buffer.append("\n");
    buffer.append("Task name: ").append(taskName);
    buffer.append("\nClass name: ").append(origin.getClass().getName());
    buffer.append("\nMessage: ").append(message);
    buffer.append("\nException: ").append(t.toString());
    buffer.append("\nStack trace (if available):\n");
    buffer.append(logger.formatError(t));
    // Each cause in the chain is appended with its own stack trace, outermost first.
    Throwable parent = t.getCause();
    while (parent != null) {
      buffer.append("\nCaused by exception: ").append(parent);
      buffer.append("\nStack trace (if available):\n");
      buffer.append(logger.formatError(parent));
      parent = parent.getCause();
    }

    // The name is crash-<seconds>.log, which crashLogFilter matches, so cleanup ages it with the 5
    // unit limit. On a clash a counter is added: if crash-1700000000.log exists, the next try is
    // crash-1700000000-1.log, then -2.
    StringBuilder logName = new StringBuilder();
    logName.append("crash-");
    logName.append(SessionUtils.getServerTimeMillis() / 1000L);
    logName.append(".log");

    FirmwareFile log = new FirmwareFile(parentDirectory + "/" + logName);
    int counter = 1;
    while (log.exists()) {
      logName.setLength(0);
      logName.append("crash-");
      // The time is read again on each try, so if the second changes, the next name uses the new
      // seconds.
      logName.append(SessionUtils.getServerTimeMillis() / 1000L);
      logName.append("-");
      logName.append(counter);
      logName.append(".log");
      log = new FirmwareFile(parentDirectory + "/" + logName);
      counter++;
    }

    // A failed write still falls through to flush and close, so the stream is released.
    OutputStream os = new FileOutputProvider(log.getPath(), false).openOutputStream();
    try {
      os.write(buffer.toString().getBytes());
    } catch (IOException e) {
      logger.logDebug(Subsystem.LOGMGR, "writeCrashLog(): error writing crash message: " + message);
    }

    try {
      os.flush();
    } catch (IOException e) {
      logger.logDebug(Subsystem.LOGMGR, "writeCrashLog(): error writing crash message: " + message);
    }
    try {
      os.close();
    } catch (IOException e) {
      logger.logDebug(Subsystem.LOGMGR, "writeCrashLog(): error writing crash message: " + message);
    }
  }

  /**
   * The clean timer is the only timer set here, so every event runs a directory clean.
   */
  @Override
  protected void handleTimer(TaskTimer timer) {
    logger.logVerbose(Subsystem.LOGMGR, "Clean Logs: task running");
    cleanLogDirectory2();
    logger.logVerbose(Subsystem.LOGMGR, "Clean Logs: task done");
  }

  /**
   * Rolls the backend assigned to the specified subsystem.
   *
   * @param subsystemId id of subsystem to refer to
   */
  void rollBackend(int subsystemId) {
    // Negative ids throw. If subsystems were registered since the lists were sized,
    // applyConfiguration grows them first; ids still out of range only log at trace level.
    if (subsystemId < 0) {
      throw new IllegalArgumentException("idx");
    }

    // for the case where the number of subsystems increases while the manager is running
    if (subsystemCount != Subsystem.count()) {
      applyConfiguration();
    }

    if (subsystemId < subsystemBackends.size()) {
      ((Session) subsystemBackends.get(subsystemId)).signOut();
      return;
    }

    logger.logTrace(Subsystem.LOGMGR, "unable to roll backend - subsystem put of range");
  }

  /**
   * Sets the backend assigned to the indicated logging subsystem to allow or suppress the data.
   *
   * @param subsystemId id of subsystem that is to be either enabled or suppressed
   * @param enabled true to allow the subsystem backend to forward data to destination, or false to suppress output
   */
  void setSubsystemEnabled(int subsystemId, boolean enabled) {
    if (subsystemId < 0) {
      throw new IllegalArgumentException("idx");
    }

    // for the case where the number of subsystems increases while the manager is running
    if (subsystemCount != Subsystem.count()) {
      applyConfiguration();
    }

    if (subsystemId < subsystemBackends.size()) {
      // The stored flag is what setBackendForSubsystem applies to a backend assigned later.
      subsystemEnabled.set(subsystemId, enabled);
      // the backend named "all" keeps its own state
      if (!((Session) subsystemBackends.get(subsystemId)).getUsername().equals("all")) {
        ((Session) subsystemBackends.get(subsystemId)).setEnabled(enabled);
      }
      return;
    }

    logger.logTrace(Subsystem.LOGMGR, "unable to roll backend - subsystem put of range");
  }

  /**
   * Proceeds only after the base task opens. enabled and the level configuration are applied
   * before their listeners are registered, and every backend gets a status before the level
   * listeners start.
   */
  @Override
  public boolean isOpen() {
    if (!super.isOpen()) {
      return false;
    }

    enabled = mdbeLog.getBoolean();
    mdbeLog.addListener(getTaskId(), new EnabledListener());
    applyConfiguration();
    debugLog.addListener(getTaskId(), new ResetLevelsListener());

    logger.setLevel(fileTraceLog.getValue());

    // file backends use the file trace level, the others the main log level
    Iterator iterator = backends.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      if (((Session) entry.getValue()).getCredentials().equals(BackendType.FILE)) {
        ((Session) entry.getValue()).setStatus(fileTraceLog.getValue());
      } else if (((Session) entry.getValue()).getCredentials().equals(BackendType.HTTP)) {
        ((Session) entry.getValue()).setStatus(mainLog.getValue());
      } else if (((Session) entry.getValue()).getCredentials().equals(BackendType.DEFAULT)) {
        ((Session) entry.getValue()).setStatus(mainLog.getValue());
      }
    }

    fileTraceLog.addListener(getTaskId(), new FileBackendListener());
    mainLog.addListener(getTaskId(), new RegistryBackendListener());

    if (!LogFactory.isTestMode()) {
      // setup task timer
      final long now = SessionUtils.getServerTimeMillis();
      // The first run is offset by now modulo the interval, a value from 0 to interval - 1. With
      // the daily interval and a remainder of 3600000, the first clean runs an hour after start
      // and then daily.
      final long firstRunTime = SessionUtils.getServerTimeMillis() % cleanIntervalMs;

      if (logDirectory != null) {
        FirmwareFile dir = new FirmwareFile(logDirectory);
        FirmwareFile[] files = dir.listFiles();
        if (files != null) {
          // With over 100 files, the whole directory is renamed aside and deleted on a background
          // thread, so startup does not wait, and then recreated empty. Current backend files go
          // with it.
          if (files.length > 100) {
            logger.logDebug(Subsystem.LOGMGR,
                "error in log file management: forcing cleanup log dir contains too many files: " + files.length);
            FirmwareFile oldDir = new FirmwareFile(dir.getParent() + "/olog-" + SessionUtils.getServerTimeMillis());
            dir.renameTo(oldDir);
            new Thread(() -> SessionUtils.deleteRecursively(oldDir)).start();
            dir.mkdirs();
          } else {
            // by default all files should be deleted except files in use
            // make a list of files to delete
            HashMap deletableFiles = new HashMap(files.length);
            for (FirmwareFile f : files) {
              deletableFiles.put(f.getName(), f);
            }

            // keep the backend and crash log files
            for (FirmwareFile f : (List<FirmwareFile>) listLogFiles(false)) {
              deletableFiles.remove(f.getName());
            }

            // keep the current file of each file backend
            iterator = backends.entrySet().iterator();
            while (iterator.hasNext()) {
              Map.Entry entry = (Map.Entry) iterator.next();
              if (((Session) entry.getValue()).getCredentials().equals(BackendType.FILE)) {
                deletableFiles.remove(((Session) entry.getValue()).getSessionId());
              }
            }

            // keep the logger's own file
            if (logger.getLogName() != null) {
              deletableFiles.remove(logger.getLogName());
            }

            // delete everything that left over from the deletable files list
            iterator = deletableFiles.entrySet().iterator();
            while (iterator.hasNext()) {
              Map.Entry entry = (Map.Entry) iterator.next();
              ((FirmwareFile) entry.getValue()).delete();
            }
          }
        }
      }

      final long runAt = now + firstRunTime;
      String message = "starting clean logs task first run at: " + runAt + " (in " + firstRunTime + " ms)"
          + " interval: " + LogManager.cleanIntervalMs;
      logger.logWarning(Subsystem.LOGMGR, message);
      cleanTimer = new CleanLogsTask(getTaskId());
      // Scheduled even when the directory is null; cleanLogDirectory2 then only logs and returns.
      TimerScheduler.getInstance().scheduleAt(cleanTimer, new Date(runAt), LogManager.cleanIntervalMs);

    }

    return true;
  }

  /**
   * Returns 0 while logging is disabled by the mdbeLog setting or for an out-of-range id. Negative
   * ids throw.
   */
  final int getLevel(int subsystemId) {
    if (subsystemId < 0) {
      throw new IllegalArgumentException("idx");
    }

    // for the case where the number of subsystems increases while the manager is running
    if (subsystemCount != Subsystem.count()) {
      applyConfiguration();
    }

    if (subsystemId < levels.size()) {
      return this.enabled ? ((Integer) levels.get(subsystemId)).intValue() : 0;
    } else {
      logger.logTrace(Subsystem.LOGMGR, "returning level of zero - subsystem put of range");
      return 0;
    }
  }

  /**
   * Closes all backends and prepares this class for garbage collection.
   */
  @Override
  public boolean close(boolean forceClose) {
    // This is the shutdown path whenever the base class accepts the change, whatever forceClose is.
    // Levels drop to 0, backends are closed and removed, the timer and settings are closed, and
    // instance is cleared.
    if (!super.close(forceClose)) {
      return false;
    }

    enabled = false;

    for (int i = 0; i < levels.size(); ++i) {
      levels.set(i, 0);
    }

    Iterator iterator = backends.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      // Each backend is closed in its own try, so one failure does not stop the rest.
      try {
        ((Session) entry.getValue()).refresh(false);
        if (((Session) entry.getValue()).getUserInfo() != null) {
          TaskId.removeTransient(((Session) entry.getValue()).getUserInfo());
        }
      } catch (Exception e) {
        logger.logInfo(Subsystem.LOGMGR, "LogManager.close(): " + e.getMessage());
      }
    }

    backends.clear();

    if (cleanTimer != null) {
      TimerScheduler.getInstance().remove(cleanTimer);
    }
    debugLog.close();
    mdbeLog.close();
    fileTraceLog.close();
    mainLog.close();
    logger.close();
    instance = null;

    return true;
  }

  /**
   * Retrieves a list of files for subsystem backends and crash logs.
   * <p/>
   * The current file of each file backend is not included. This call will also close any open sessions if specified.
   *
   * @param clearSessions <code>true</code> to sign out of all open sessions or <code>false</code> to leave as is
   *
   * @return list of FirmwareFile items
   */
  public List listLogFiles(boolean clearSessions) {
    // A null log directory gives an empty list. With clearSessions true, signed-in file backends
    // clear their sessions first.
    ArrayList result = new ArrayList();
    if (logDirectory == null) {
      return result;
    }
    FirmwareFile dir = new FirmwareFile(logDirectory);

    // first get the subsystem backend file list
    for (Object entry : backends.entrySet()) {
      Session backend = (Session) ((Map.Entry) entry).getValue();
      if (backend.getCredentials().equals(BackendType.FILE)) {
        if (clearSessions && backend.isSignedIn()) {
          backend.clearSession();
        }
        // the current file of the backend is left out
        String sessionFile = backend.getSessionId();

        FirmwareFile[] files = dir.listFilesFiltered(new PrefixLogFilter(backend.getUsername()));
        for (FirmwareFile file : files) {
          if (!file.getName().equals(sessionFile)) {
            result.add(file);
          }
        }
      }
    }

    // now get the list of crash logs
    FirmwareFile[] crashLogs = dir.listFilesFiltered(crashLogFilter);
    if (crashLogs != null) {
      Collections.addAll(result, crashLogs);
    }

    return result;
  }

  /**
   * Passes the item to the backend assigned to the subsystem.
   *
   * @param subsystem subsystem that is requesting action
   * @param item logged item
   */
  void logToSubsystem(final Subsystem subsystem, String item) {
    // The read lock lets many threads log at once while a reassignment under the write lock waits.
    // The index is Subsystem.getValue(), the registration order.
    lock.readLock().lock();
    try {
      Session backend = (Session) subsystemBackends.get(subsystem.getValue());
      if (backend != null) {
        backend.authenticate(item);
      }
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Writes the specified line to the backend for the indicated subsystem.
   *
   * @param subsystemId id of subsystem to refer to
   * @param line text to be written to backend
   */
  void writeToBackend(final int subsystemId, String line) {
    // Same id checks as rollBackend; the line goes to the backend through setName.
    if (subsystemId < 0) {
      throw new IllegalArgumentException("idx");
    }

    // for the case where the number of subsystems increases while the manager is running
    if (subsystemCount != Subsystem.count()) {
      applyConfiguration();
    }

    if (subsystemId < subsystemBackends.size()) {
      ((Session) subsystemBackends.get(subsystemId)).setName(line);
    } else {
      logger.logTrace(Subsystem.LOGMGR, "unable to roll backend - subsystem put of range");
    }
  }

  /**
   * Adds a backend to the list of available backends if it is not already added. This method also sets the backend into
   * a state that conforms to the current backend log level.
   *
   * @param backend backend to apply
   * @return the backend registered under the given backend's user name, which is the one to assign
   */
  synchronized public Session addBackend(Session backend) {
    // A second backend whose user name is already present is ignored. A new one takes its status
    // from the file trace setting if it is a file backend, and otherwise from the main log
    // setting.
    if (backend == null) {
      throw new IllegalArgumentException("backend is null");
    }
    Session existing = (Session) backends.get(backend.getUsername());
    if (existing == null) {
      backends.put(backend.getUsername(), backend);
      backend.isValid();
      if (backend.getCredentials().equals(BackendType.FILE)) {
        backend.setStatus(fileTraceLog.getValue());
      } else {
        backend.setStatus(mainLog.getValue());
      }
      return backend;
    }
    return existing;
  }

  /**
   * Allocates the specified level for the logging subsystem.
   *
   * @param subsystem subsystem that is requesting action
   * @param level logging level
   */
  public void setSubsystemLevel(Subsystem subsystem, int level) {
    // The lists must already cover the subsystem's index; applyConfiguration ensures this before
    // it calls here.
    levels.set(subsystem.getValue(), level);
  }

  /**
   * Sets all subsystems to the specified level.
   *
   * @param level logging level
   */
  public void setAllLevels(int level) {
    for (int i = 0; i < levels.size(); ++i) {
      levels.set(i, level);
    }
  }

  /**
   * Assigns a logger to the indicated subsystem.
   *
   * @param subsystem subsystem to retrieve backend
   * @param backend backend of logger
   */
  public void setBackendForSubsystem(final Subsystem subsystem, Session backend) {
    // Held under the write lock so logToSubsystem never sees a half-done swap. The stored enabled
    // flag is applied to the new backend.
    lock.writeLock().lock();
    try {
      setSubsystemBackend(subsystem.getValue(), backend);
      backend.setEnabled(((Boolean) subsystemEnabled.get(subsystem.getValue())).booleanValue());
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Assigns a logger to all subsystems.
   *
   * @param backend backend of logger
   */
  public void setBackendForAll(Session backend) {
    // Every subsystem is replayed and reassigned in one hold of the write lock; enabled flags are
    // not reapplied here.
    lock.writeLock().lock();
    try {
      for (int i = 0, n = subsystemBackends.size(); i < n; ++i) {
        setSubsystemBackend(i, backend);
      }
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Implements an event listener for changes to the setting that enables or disables logging.
   */
  private class EnabledListener extends RegistryListener {

    /**
     * enabled only gates getLevel; the stored levels are kept.
     */
    @Override
    public void onNotify() {
      enabled = mdbeLog.getBoolean();
    }

  }

  /**
   * Implements an event listener for subsystem logging level change events.
   */
  private class ResetLevelsListener extends RegistryListener {

    /**
     * Levels are zeroed first, so subsystems missing from the new settings fall back to 0 instead
     * of keeping their old levels.
     */
    @Override
    public void onNotify() {
      for (int i = 0; i < levels.size(); ++i) {
        levels.set(i, 0);
      }

      applyConfiguration();
    }

  }

  /**
   * On a trace setting change, file backends and the logger's own level follow it.
   */
  private class FileBackendListener extends RegistryListener {

    @Override
    public void onNotify() {
      Iterator iterator = backends.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        if (((Session) entry.getValue()).getCredentials().equals(BackendType.FILE)) {
          ((Session) entry.getValue()).setStatus(fileTraceLog.getValue());
        }
      }
      logger.setLevel(fileTraceLog.getValue());
    }

  }

  /**
   * On a main log setting change, HTTP and default backends follow it; file and test backends are
   * left alone.
   */
  private class RegistryBackendListener extends RegistryListener {

    @Override
    public void onNotify() {
      Iterator iterator = backends.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        if (((Session) entry.getValue()).getCredentials().equals(BackendType.HTTP)) {
          ((Session) entry.getValue()).setStatus(mainLog.getValue());
        }
        if (((Session) entry.getValue()).getCredentials().equals(BackendType.DEFAULT)) {
          ((Session) entry.getValue()).setStatus(mainLog.getValue());
        }
      }
    }

  }

}
