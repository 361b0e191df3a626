package acorn.core;

import app.defect.AppLogger;
import app.defect.DefectReporter;
import app.defect.Subsystem;
import app.meltevan.GpsReporter;
import app.messages.OtaTask;
import app.motion.MotionService;
import app.http2.HttpTransport;
import metrics.PerfMetricsReporter;
import app.region.RegionMonitor;
import app.registry.PersistedValue;
import app.registry.Registry;
import app.registry.RegistryListener;
import app.store.Platform;
import app.task.EventDispatcher;
import app.task.ManagedTask;
import app.task.TaskId;
import app.theme.ResourceSyncService;
import app.timer.SleepScheduler;
import ble.beacon.BleBeaconManager;
import diagnostics.DiagnosticRegistry;
import json.JsonException;
import json.JsonObject;
import sensor.SampleListener;
import sensor.Schedule;
import sensor.SensorData;
import platform.OsVersionHelper;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/** Manage the engine thread. */
public class AcornManager {
  /**
   * Set once by init. Until then getInstance logs a warning and returns null.
   */
  private static AcornManager instance = null;

  public static AcornManager getInstance() {
    if (instance == null) {
      AppLogger.warn(Subsystem.ACORN, AcornManager.class, "acorn instance accessed before acorn initialised");
    }
    return instance;
  }
  ;

  /**
   * Synchronized so concurrent calls build at most one manager. The driver passed to any later
   * call is ignored.
   */
  public synchronized static AcornManager init(Object driver) {
    if (instance == null) {
      instance = new  AcornManager(driver);
    }
    return instance;
  }

  /**
   * Check the stored peripheral list for paired peripherals.
   *
   * @return true if at least one stored peripheral is marked as paired
   */
  public static boolean hasPairedPeripherals() {
    // A JSON object of peripherals, each with a boolean "paired". With nothing stored, the default
    // "{}" gives false.
    PersistedValue hardwareListRegistryValue = new PersistedValue("bSafePeripherals", "{}");
    int availableDevices = 0;
    try {
      JsonObject periperalObject = new JsonObject(hardwareListRegistryValue.getValue());
      Enumeration<String> peripheralListEnum = periperalObject.keys();
      while (peripheralListEnum.hasMoreElements()) {
        String key = peripheralListEnum.nextElement();
        JsonObject peripheralObj = periperalObject.getObject(key);
        if (peripheralObj.getBoolean("paired")) {
          availableDevices++;
        }
      }
    } catch (JsonException e) {
      // On malformed JSON, peripherals counted before the failure still count toward the result.
      AppLogger.error(Subsystem.ACORN, AcornManager.class, "unable to decode JSON peripheral list: " + hardwareListRegistryValue.getValue());
    }

    return availableDevices > 0;
  }

  /**
   * Verify both e-mail and token are present.
   *
   * @return true if neither the e-mail nor the token is empty
   */
  public static boolean hasConnectivity() {
    // Both values must be non-null and non-empty. The token is not read when the e-mail is
    // missing.
    return (!SessionUtils.isNullOrEmpty(SessionUtils.getEmail())
        && !SessionUtils.isNullOrEmpty(SessionUtils.getToken()));
  }


  private final Platform platform;
  private final EventDispatcher providers;
  private ProvisionStateMachine provisioning;
  private GpsReporter gpsSensor;

  private  RegionMonitor sensorTask;
  private  MotionService statusTask;

  private TaskId locationSchedule;

  /** The SOS location schedule, if installed. */
  private Schedule sosSchedule;

  /**
   * Always 1; it is passed to HttpTransport in start().
   */
  private final int schedulerCount;

  /** Has start() been called? */
  private boolean otaRunning;

  private TaskId scheduleI;

  private TaskId scheduleJ;

  private TaskId scheduleL;

  private TaskId scheduleM;

  /** Controls the state of the CE task. */
  private StateHandler taskState;

  /** Has Beacon been requested? */
  private boolean bSafeRequested;

  /** Task id of the beacon task, if running. */
  private TaskId bSafeTask;

  /** A local variable to hold the sleepmode config value. */
  private final PersistedValue sleepModeFlag;

  /** A helper listener object to handle events when sleepmode changes. */
  private final SleepModeTask sleepModeListener;

  /** Administrator-enforced permission to resume the CE. */
  private boolean resumeAllowed;

  /** Votes by administrators, keyed by administrator id. */
  private final HashMap adminVotes = new HashMap();
  /** Votes by reasons, keyed by reason id. */
  private final HashMap reasonVotes = new HashMap();

  /**
   * Registering an id stores Ignore. Votes only overwrite ids already registered; unknown ids are
   * logged and dropped.
   */
  private enum VoteState {
    Ignore, // does not participate in voting result
    Pause, // votes for paused
    Resume // votes for resumed
  };

  /** Construct a CE instance. This does not yet start any task. */
  private AcornManager(Object driver) {

    this.platform = LibraryLoader.getLibrary();
    this.platform.dispatch(driver);

    this.providers = EventDispatcher.getInstance();

    this.provisioning = null;
    this.gpsSensor = null;

    schedulerCount = 1;

    otaRunning = false;

    this.scheduleI = null;
    this.scheduleJ = null;
    this.scheduleL = null;
    this.scheduleM = null;

    this.taskState = new DefaultStateHandler(this);

    this.bSafeRequested = false;
    this.bSafeTask = null;

    // Defaults to false. Its listener is attached only in start() and removed in stopAll().
    this.sleepModeFlag = new PersistedValue("sleepMode", false, true);
    this.sleepModeListener = new SleepModeTask(this);

    // Starts true, so while no administrator votes Pause, the reason votes alone decide resuming.
    this.resumeAllowed = true;

    // Remove any stored BuildNumber.
    if (Registry.getInstance().contains("BuildNumber")) {
      Registry.getInstance().remove("BuildNumber");
    }

    // Keep the stored qualityLevel in line with the value from OsVersionHelper.
    String qualityLevel = Registry.getInstance().getString("qualityLevel");
    // A null or empty stored level, as on a first run, keeps provisionedState. Only a change
    // between two known levels clears it.
    if (qualityLevel != null
        && !qualityLevel.isEmpty()
        && !qualityLevel.equals(String.valueOf(OsVersionHelper.getVersion()))) {
      // Delete the provision state if the stored qualityLevel and installed qualityLevel differ
      Registry.getInstance().remove("provisionedState");
    }

    // Always written, so the next construction compares against the current level.
    Registry.getInstance().putString("qualityLevel", String.valueOf(OsVersionHelper.getVersion()));
    Registry.getInstance().persist("qualityLevel");
  }

  /** Resume the engine if permitted for current contexts. */
  private void resumeIfPermitted() {
    // Resumes only if at least one reason votes Resume and resumeAllowed is true. For example, {a:
    // Pause, b: Resume} resumes, while no registered reasons never resumes.
    int permitted = 0;

    for (Iterator<Map.Entry<String,VoteState>> i = reasonVotes.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry<String,VoteState> entry = i.next();
      permitted |= (entry.getValue() == VoteState.Resume) ? 1 : 0; // set if any reason votes resume
      VoteState t = entry.getValue(); // vote of this reason
      String name = entry.getKey(); // reason ID of caller
      Objects.toString(t);
    }
    if ((permitted != 0) && resumeAllowed) {
      // Start/resume CE
      if (taskState.isPaused()) {
        taskState.resume();
      }
      if (DiagnosticRegistry.getInstance().setString("FluxState", "RESUMED")) {
        DiagnosticRegistry.getInstance().stop();
      }
    }
  }

  /** Pause the engine if needed. */
  private void pauseIfNoVotes() {
    // Pauses when no reason votes Resume, including when no reasons are registered. For example,
    // {a: Pause, b: Ignore} pauses and {a: Resume} changes nothing. Admin votes are not consulted.
    int permitted = 1;

    for (Iterator<Map.Entry<String,VoteState>> i = reasonVotes.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry<String,VoteState> entry = i.next();
      permitted &= (entry.getValue() != VoteState.Resume) ? 1 : 0; // cleared if any reason votes resume
      VoteState t = entry.getValue(); // vote of this reason
      String name = entry.getKey(); // reason ID of caller
      Objects.toString(t);
    }
    if (permitted != 0) {
      // Pause CE
      if (!taskState.isPaused()) {
        taskState.pause();
      }
      if (DiagnosticRegistry.getInstance().setString("FluxState", "PAUSED")) {
        DiagnosticRegistry.getInstance().stop();
      }
    }
  }

  /** Restart method forces a new task to be started. */
  public void restart() {
    // Does nothing unless the task is running. The paused state is read before stop and restored
    // after start.
    if (taskState.isRunning()) {
      boolean restoreState = taskState.isPaused();
      taskState.stop();
      taskState.start();
      if (!restoreState) {
        taskState.resume(); // WAS RUNNING, RESUME
      } else {
        taskState.pause(); // WAS PAUSED, SO STILL PAUSE
      }
    }
  }

  /** Replace the task state handler, carrying over its running and paused state. */
  public void setTaskState(StateHandler taskState) {
    StateHandler current = this.taskState;
    boolean wasRunning;
    boolean wasPaused;
    // The old handler's running and paused state is read, and the old handler is stopped, before
    // it is replaced.
    if (current != null) {
      wasRunning = current.isRunning();
      wasPaused = this.taskState.isPaused();
      if (wasRunning) {
        this.taskState.stop();
      }
    } else {
      wasRunning = false;
      wasPaused = false;
    }
    this.taskState = taskState;
    if (wasRunning) {
      taskState.start();
    }
    // The pause is applied even when the old handler was not running.
    if (wasPaused) {
      this.taskState.pause();
    }
  }

  /** Administratively pause CE: no resume allowed at all. */
  public synchronized void pauseByAdmin(String administratorId) {
    // Unknown administrators are logged and ignored; registerAdmin must come first.
    if (!adminVotes.containsKey(administratorId)) {
      AppLogger.error(Subsystem.ACORN, AcornManager.class, "CE admin request for nonexistent administrator: "
              + administratorId);
    } else {
      adminVotes.put(administratorId, VoteState.Pause); // vote for Pause
      //
      // resume is denied only when every administrator votes Pause
      //
      StringBuilder vinfo = new StringBuilder();
      // Resume is denied only when every registered administrator votes Pause. For example, {x:
      // Pause, y: Ignore} still allows it.
      boolean rNeeded = true;
      for (
              Iterator<Map.Entry<String,VoteState>> i = adminVotes.entrySet().iterator();
              i.hasNext();
          ) {
        Map.Entry<String,VoteState> entry = i.next();
        VoteState s = entry.getValue(); // vote of this administrator
        rNeeded &= (s == VoteState.Pause); // stays true only while all votes are Pause
        vinfo.append(entry.getKey());
        vinfo.append(": ");
        vinfo.append(s);
        vinfo.append(" ");
      }
      resumeAllowed = !rNeeded;
      AppLogger.info(Subsystem.ACORN, AcornManager.class, "CE resume is now administratively  "
              + ((!rNeeded) ? " permitted" : "denied")
              + " votes: "
              + vinfo.toString());
      // When resume is denied, the task is paused at once, whatever the reason votes are. When it
      // is still allowed, nothing is resumed here.
      if (!resumeAllowed) {
        boolean wasPaused = taskState.isPaused();
        if (!wasPaused) {
          taskState.pause();
        }
      }
    }
  }

  /** Administratively resume CE: no more resumes needed beyond contexts. */
  public synchronized void resumeByAdmin(String administratorId) {
    if (!adminVotes.containsKey(administratorId)) {
      AppLogger.error(Subsystem.ACORN, AcornManager.class, "CE admin request for nonexistent administrator: "
              + administratorId);
    } else {
      adminVotes.put(administratorId, VoteState.Resume); // vote for resume
      // One Resume vote allows resuming even if other administrators vote Pause; reason votes then
      // decide.
      this.resumeAllowed = true;
      AppLogger.info(Subsystem.ACORN, AcornManager.class, "CE resome is now administratively permitted");
      this.resumeIfPermitted();
    }
  }

  /** Veto resume of the CE by a given module using a given reason. */
  public void pauseByReason(String reasonId) {
    // Unknown reasons are logged and ignored; registerReason must come first.
    if (!reasonVotes.containsKey(reasonId)) {
      AppLogger.error(Subsystem.ACORN, AcornManager.class, "CE pause request for nonexistent reason: " + reasonId);
    } else {
      reasonVotes.put(reasonId, VoteState.Pause);
      this.pauseIfNoVotes();
    }
  }

  /** Permit resume of the CE by a given module using a given reason. */
  public void resumeByReason(String reasonId) {
    if (!reasonVotes.containsKey(reasonId)) {
      AppLogger.error(Subsystem.ACORN, AcornManager.class, "CE resume request for nonexistent reason: " + reasonId);
    } else {
      reasonVotes.put(reasonId, VoteState.Resume);
      this.resumeIfPermitted();
    }
  }

  public void registerAdmin(String administratorId) {
    // Registering an id again keeps its current vote.
    if (!adminVotes.containsKey(administratorId)) {
      adminVotes.put(administratorId, VoteState.Ignore); // no vote, just register
    }
  }

  /** Register an actor who can vote to pause/resume the CE. */
  public void registerReason(String reasonId) {
    if (!reasonVotes.containsKey(reasonId)) {
      reasonVotes.put(reasonId, VoteState.Ignore); // does not vote, just register
    }
  }


  /** Is the CE task currently paused? */
  public boolean isTaskActive() {
    return taskState.isPaused();
  }

  /** Is the CE task currently running? */
  public boolean isTaskStopped() {
    return taskState.isRunning();
  }

  /** Is BSafe started? */
  public boolean isBSafeRequested() {
    return bSafeRequested;
  }

  /** CE owns a gps sensor? */
  boolean hasGpsSensor() {
    return (gpsSensor != null);
  }

  /** Is OTA running? */
  public boolean isOtaRunning() {
    return otaRunning;
  }

  // -----------------------------------------------------------------------------------------------
  // Lifecycle

  /** Create and open the provisioning, GPS, region and motion tasks. */
  public boolean initialize(boolean debug) {
    // Provisioning is activated only if isOpen returns true. The other tasks are activated
    // regardless.
    this.platform.setDebug(debug);
    this.platform.getExecutor().isEnabled();
    PerfMetricsReporter.getInstance().isOpen();
    provisioning = new ProvisionStateMachine();
    if(provisioning.isOpen()){
      provisioning.activate();
    }

    // Opening the GPS sensor closes any existing one, so a second initialize drops its schedules.
    this.openGpsSensor();

    sensorTask = new RegionMonitor();
    sensorTask.isOpen();
    sensorTask.activate();
    statusTask = new MotionService();
    statusTask.isOpen();
    statusTask.activate();

    this.platform.recycle();

    return true;
  }


  /** Start the engine task if OTA is running. */
  public void startEngine() {
    // Requires start() to have set otaRunning. Otherwise the call is only logged, with no retry.
    if (!taskState.isRunning()) {
      if (otaRunning) {
        taskState.start();
      } else {
        AppLogger.info(Subsystem.ACORN, AcornManager.class, "cannot start CE as OTA is not running");
      }
    }
  }

  /** Start Bsafe if OTA is running */
  public void startBSafe() {
    // The request flag stays set once OTA is running, so later sleep-mode changes can recreate the
    // beacon task. Sleep mode is not checked here.
    if (!this.bSafeRequested) {
      if (otaRunning) {
        AppLogger.info(Subsystem.ACORN, AcornManager.class, "requesting start of bSafe Task");
        this.bSafeRequested = true;
        // Only start the task if it isn't currently running.
        if (bSafeTask == null) {
          BleBeaconManager beaconTask = new BleBeaconManager();
          bSafeTask = beaconTask.getTaskId();
          beaconTask.isOpen();
          beaconTask.activate();
        }
      } else {
        AppLogger.info(Subsystem.ACORN, AcornManager.class, "cannot start cogoB as OTA is not running");
      }
    }
  }

  /**
   * Arm OTA communications. Arming OTA enables normal operation of the CE.
   *
   */
  public boolean start(boolean sleepEnabled) {


    boolean rc = true;
    // Returns false if start has already run or there is no platform.
    if ((this.platform != null) && !otaRunning) {
      this.otaRunning = true;

      PerfMetricsReporter.getInstance().close(true);

      HttpTransport ota = new HttpTransport(this.schedulerCount);
      // All tasks are registered, then all opened, then all activated, in the same order each
      // time. stopAll closes them in reverse: M, L, location, J, I.
      this.scheduleI = ota.getTaskId();

      OtaTask aVarServer = new OtaTask();
      this.scheduleJ = aVarServer.getTaskId();

      ResourceSyncService locSync = new ResourceSyncService();
      this.locationSchedule = locSync.getTaskId();

      // When sleep is disabled, sleepMonitor stays null and scheduleL unset; every later use is
      // guarded by the same flag.
      SleepScheduler sleepMonitor = null;
      if (sleepEnabled) {
        sleepMonitor = new SleepScheduler();
        this.scheduleL = sleepMonitor.getTaskId();
      }

      DefectReporter fwDownload = new DefectReporter();
      this.scheduleM = fwDownload.getTaskId();

      ota.isOpen();


      aVarServer.isOpen();


      locSync.isOpen();

      if (sleepEnabled) {
        sleepMonitor.isOpen();
      }
      fwDownload.isOpen();

      ota.activate();


      aVarServer.activate();


      locSync.activate();

      if (sleepEnabled) {
        sleepMonitor.activate();
      }
      fwDownload.activate();

      // setup listener to handle changes on the sleep config setting.
      this.sleepModeFlag.addListener(sleepModeListener);
    } else {
      // Already started or not init'ed
      rc = false;
    }
    return rc;
  }

  /**
   * Shutdown the CE. Stop all active tasks and disarm OTA.
   *
   */
  public void shutdown() {

    // Stops the engine and the OTA tasks first, then motion, region, GPS, provisioning, metrics
    // and the executor.
    stopEngine();

    stopAll();

    if (statusTask != null) {
      statusTask.close(true);
      statusTask = null;
    }
    if (sensorTask != null) {
      sensorTask.close(true);
      sensorTask = null;
    }

    if (gpsSensor != null) {
      gpsSensor.close(true);
      gpsSensor = null;
    }

    if (this.provisioning != null) {
      this.provisioning.close(false);
      this.provisioning = null;
    }

    PerfMetricsReporter.getInstance().close(true);
    PerfMetricsReporter.shutdown();
    this.platform.getExecutor().setEnabled(true);
  }

  /** Stop the engine. */
  public void stopEngine() {
    if (this.taskState.isRunning()) {
      this.taskState.stop();
    }
  }

  /** Stop the bSafe task if it was requested. */
  public void stopBSafe() {
    // Clearing the request stops sleep-mode changes from recreating the beacon task. The task id
    // is dropped even when lookup finds no task.
    if (!this.bSafeRequested) {
      return;
    }
    if (this.bSafeTask != null) {
      ManagedTask closer = this.providers.lookup(this.bSafeTask);
      if (closer != null) {
        closer.close(true);
      }
      bSafeTask = null;
    }
    this.bSafeRequested = false;
  }

  /** Stop all tasks, engine and OTA. */
  public void stopAll() {
    if (this.bSafeRequested) {
      this.stopBSafe();
    }
    if (this.taskState.isRunning()) {
      this.stopEngine();
    }
    if (this.otaRunning) {
      // An id is cleared only when its task is found, while otaRunning is cleared below
      // regardless.
      if (this.scheduleM != null) {
        ManagedTask t = this.providers.lookup(this.scheduleM);
        if (t != null) {
          t.close(true);
          this.scheduleM = null;
        }
      }
      if (this.scheduleL != null) {
        ManagedTask t = this.providers.lookup(this.scheduleL);
        if (t != null) {
          t.close(true);
          this.scheduleL = null;
        }
      }
      if (this.locationSchedule != null) {
        ManagedTask t = this.providers.lookup(this.locationSchedule);
        if (t != null) {
          t.close(true);
          this.locationSchedule = null;
        }
      }
      if (this.scheduleJ != null) {
        ManagedTask t = this.providers.lookup(this.scheduleJ);
        if (t != null) {
          t.close(true);
          this.scheduleJ = null;
        }
      }
      if (this.scheduleI != null) {
        ManagedTask t = this.providers.lookup(this.scheduleI);
        if (t != null) {
          t.close(true);
          this.scheduleI = null;
        }
      }
      // Detaches the sleep-mode listener added in start().
      sleepModeFlag.clearListeners();
      this.otaRunning = false;
    }
  }

  /** Remove a schedule from the GPS sensor. */
  public void removeSchedule(Schedule fence) {
    if (this.gpsSensor != null) {
      // Skipped silently without a GPS sensor. An unknown schedule is logged by name.
      if (!this.gpsSensor.removeSchedule(fence)) {
        String fenceName = fence.getName();

        AppLogger.error(Subsystem.ACORN, AcornManager.class, "unable to remove schedule: unknown schedule named: " + fenceName);
      }
    }
  }

  /** Remove the SOS location schedule. */
  public void cancelSosLocation() {
    if (this.gpsSensor != null) {
      if (this.sosSchedule != null) {
        // Without a GPS sensor, sosSchedule stays set.
        this.gpsSensor.removeSchedule(this.sosSchedule);
        this.sosSchedule = null;
      }
    }
  }

  /**
   * Remove the vote of a registered administrator, if it exists, and re-evaluate the pause/resume
   * state.
   */
  public void removeAdmin(String adminId) {
    if (adminVotes.containsKey(adminId)) {
      VoteState votePresent = (VoteState) adminVotes.get(adminId);
      adminVotes.remove(adminId);
      // Removing the last administrator restores resumeAllowed. Otherwise it keeps its last value:
      // with {x: Pause, y: Pause}, removing y leaves resume denied.
      if (adminVotes.isEmpty()) {
        resumeAllowed = true;
      }
      if (votePresent == VoteState.Pause) {
        resumeIfPermitted();
      } else if (votePresent == VoteState.Resume) {
        pauseIfNoVotes();
      } else {
        // ignore others: we did not have vote before
      }
    }
  }

  /**
   * Remove the vote of a registered reason, if it exists, and re-evaluate the pause/resume state.
   */
  public void removeReason(String reasonId) {
    if (reasonVotes.containsKey(reasonId)) {
      VoteState votePresent = (VoteState) reasonVotes.get(reasonId);
      reasonVotes.remove(reasonId);
      // Dropping a Pause vote may allow resuming; dropping a Resume vote pauses if no Resume votes
      // remain.
      if (votePresent == VoteState.Pause) {
        resumeIfPermitted();
      } else if (votePresent == VoteState.Resume) {
        pauseIfNoVotes();
      } else {
        // ignore PRESENT states
      }
    }
  }

  // -----------------------------------------------------------------------------------------------
  // Accessors

  public ComponentName2 getComponentName() {
    // Asks LibraryLoader again instead of using the platform field.
    return LibraryLoader.getLibrary().getNetworkInfo();
  }

  /** Retrieve the GPS sensor if present. Acorn controls gps lifecycle. */
  public GpsReporter getGpsSensor() {
    return this.gpsSensor;
  }

  // -----------------------------------------------------------------------------------------------
  // Methods

  /** Create a gps sensor task, closing any previously open one. */
  void openGpsSensor() {
    if (gpsSensor != null) {
      // Schedules on the old sensor are lost when it is closed.
      AppLogger.error(Subsystem.ACORN, AcornManager.class,
          "GPS sensor already open, forcing close, all existing schedules will be cancelled");
      gpsSensor.close(true);
      gpsSensor = null;
    }

    gpsSensor = new GpsReporter();
    gpsSensor.isOpen();
    gpsSensor.activate();
  }

  /** Push message from the server. */
  public boolean handlePushMessage(String pushMessage) {
    boolean rc = false;
    try {
      if (pushMessage != null) {
        JsonObject pushObject = new JsonObject(pushMessage);
        if (this.scheduleJ != null) {
          // Expects an OtaTask under scheduleJ. Returns true only for a message with an "acorn"
          // object while that task is registered; a null message gives false.
          OtaTask handler = (OtaTask) this.providers.lookup(this.scheduleJ);
          if (handler != null && pushObject.has("acorn")) {
            handler.deliverPush(pushObject.getObject("acorn"));
            rc = true; // and return true
          }
        }
      }
    } catch (JsonException ie) {
      String msg = ie.getMessage();
      AppLogger.error(Subsystem.ACORN, AcornManager.class, "exception throw while processing push message: " + msg);
    }
    return rc;
  }


  /** Save the time (in milliseconds) of the last emergency call event. */
  public void recordEmergencyCall() {
    PersistedValue emergencyTime = new PersistedValue("emergencyCallTime", 0L);
    // Uses server time, not the device clock.
    emergencyTime.setLong(SessionUtils.getServerTimeMillis());
    emergencyTime.save();
  }


  /**
   * Install the SOS location schedule on the GPS sensor, if it is not installed yet and the acorn
   * task is present.
   */
  public void ensureSosLocation() {
    if (this.gpsSensor != null) {
      if (this.sosSchedule == null) {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        if (dispatcher != null) {
          // The ACORN task only needs to exist; its object is not used further, and the receiver
          // ignores every sample.
          ProvisionStateMachine osTask = (ProvisionStateMachine) dispatcher.lookup(TaskId.ACORN);
          if (osTask != null) {
            SampleListener receiver = new SampleListener() {
              @Override
              public void onSensorData(SensorData data, int type, int utcTime) {
              };
            };
            this.sosSchedule = new Schedule(1000L, 1, 10000, true, "sosLocation", TaskId.ACORN, receiver);
            this.gpsSensor.addSchedule(this.sosSchedule, true);
          }
        }
      }
    }
  }

  // ----------------------------------

  public void addSchedule(Schedule schedule, boolean updateServer) {
    // Silently dropped when there is no GPS sensor.
    if(this.gpsSensor != null) {
      this.gpsSensor.addSchedule(schedule,updateServer);
    }
  }


  /**
   * Monitor changes to the sleepmode flag value.
   *
   * <p>This class is used to capture change notifications of the sleepmode persisted value in the
   * registry.
   */
  private static class SleepModeTask extends RegistryListener {

    SleepModeTask(AcornManager manager) {
      super();
      owner = manager;
    }

    /**
     * Add the beacon task if sleepmode is off.
     *
     * @return true
     */
    @Override
    public boolean onValueChanged() {
      dispatchChange(owner, ChangeKind.ADD, getValue().getBoolValue());

      return true;
    }

    @Override
    public void onNotify() {
      dispatchChange(owner, ChangeKind.CHANGE, getValue().getBoolValue());
    }

    /**
     * Remove the beacon task.
     *
     * @return true
     */
    @Override
    public boolean onUnchanged() {
      dispatchChange(owner, ChangeKind.REMOVE, getValue().getBoolValue());

      return true;
    }

    private AcornManager owner;
  }

  /**
   * Handle the addition or removal of tasks based on sleepmode status change.
   *
   * @param manager the instance
   * @param method ADD, CHANGE or REMOVE
   * @param newStatus the sleepmode status
   */
  private static void dispatchChange(AcornManager manager, ChangeKind method, boolean newStatus) {
    manager.applyChange(method, newStatus);
  }

  private enum ChangeKind {
    /** Add a task (start it if necessary). */
    ADD,

    /** Status changed - add or remove the task. */
    CHANGE,

    /** Remove a task (stop it if necessary). */
    REMOVE
  }

  /**
   * Synchronized on the manager, like the admin vote methods. REMOVE always drops the beacon task,
   * ADD creates it only when sleep mode is off, and CHANGE does either depending on status.
   * bSafeRequested is left unchanged, so the task returns once sleep mode turns off.
   */
  private synchronized void applyChange(ChangeKind method, boolean status) {
    switch (method) {
      case REMOVE:
        {
          // Remove the beacon task.
          if (this.bSafeTask != null) {
            ManagedTask closer = this.providers.lookup(this.bSafeTask);
            if (closer != null) {
              closer.close(true);
            }
            bSafeTask = null;
          }
          break;
        }

      case ADD:
        {
          // Check if we are not a sleepmode device
          if (!status) {
            if (bSafeRequested && (this.bSafeTask == null)) {
              BleBeaconManager beaconTask = new BleBeaconManager();
              bSafeTask = beaconTask.getTaskId();
              beaconTask.isOpen();
              beaconTask.activate();
            }
          }
          break;
        }

      case CHANGE:
        // Check if we are not a sleepmode device
        if (status == false) {

          // Add the modules that are used when sleepmode is false

          if (bSafeRequested && (this.bSafeTask == null)) {
            BleBeaconManager beaconTask = new BleBeaconManager();
            bSafeTask = beaconTask.getTaskId();
            beaconTask.isOpen();
            beaconTask.activate();
          }
        } else {
          // Remove the modules that are not used when sleepmode is true
          if (this.bSafeTask != null) {
            ManagedTask closer = this.providers.lookup(this.bSafeTask);
            if (closer != null) {
              closer.close(true);
            }
            bSafeTask = null;
          }
        }
        break;
    }
  }
  }
