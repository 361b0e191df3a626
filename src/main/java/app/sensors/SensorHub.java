/*
 * Keeps a single hub task that starts and stops a tree of child sensor, policy and zone tasks as
 * persisted settings change, and passes CallSink callbacks on to an optional delegate. Control
 * flows down a chain of registry listeners: opening the hub watches provisionedState, provisioning
 * attaches the mode listener on ActiveOmce, and a mode add or change starts the sensors and
 * attaches the listeners for MARE, MDTME, the connection status, sleepMode and MMDB. Each child
 * task is tracked by its TaskId, with TaskId.ANON meaning none is tracked, and is stopped by
 * looking it up in the shared EventDispatcher. initialise must run before mode changes take
 * effect, and shutdown closes the hub and drops the singleton.
 */
package app.sensors;

import acorn.core.AcornManager;
import app.calibration.CalibrationTask;
import app.solrarix.CallSink;
import app.solrarix.DrivingPolicy;
import app.solrarix.PolicyBase;
import app.common.Constants;
import app.common.ScanTask;
import app.common.TaskSettings;
import app.defect.AppLogger;
import app.event.DrivingPolicyTask;
import app.pairing.PairingTask;
import app.pairing.SensorDataTask;
import app.policy.task.DrivingTrackingTask;
import app.policy.task.PickupPolicyTask;
import app.policy.task.SensorPolicyTask;
import app.policy.task.TaskEventDispatcher;
import app.policy.task.TiltPolicyTask;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import store.WakeLock;
import app.task.EventDispatcher;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.task.TaskThread;
import ble.beacon.StateQuery;
import zone.BSafeConnectionTask;
import zone.ExternalDrivingZoneTask;
import zone.PauseResumeZoneTask;
import zone.ZoneMonitorTask;

/**
 * Every CallSink callback goes to delegate when one is set; a few are also fed to dataProcessor,
 * and some are dropped while the mode is 2.
 */
public class SensorHub extends ManagedTask implements CallSink {
    private TaskId scanTask;
    private WakeLock wakeLock;
    private TaskId tiltTask;
    private TaskId sensorTask;
    private TaskId calibrationTask;
    private final StateQuery dataProcessor;
    /**
     * Static, yet assigned again by each constructor call; used only to find running child tasks
     * by id so they can be closed.
     */
    private static EventDispatcher serviceRegistry;
    private TaskId stepTask;
    private TaskId baseTask;
    private final AcornManager bleManager;
    private TaskId activityTask;
    /**
     * Set by initialise and cleared by shutdown; mode CHANGE handling, resetSettings and
     * restartSensors do nothing while it is false.
     */
    private boolean initialised;
    private TaskId significantMotionTask;
    private TaskId pendingTask;
    private TaskId activityMonitorTask;
    private TaskId gestureTask;
    private TaskId idleTask;
    private static SensorHub instance;
    /**
     * True between startSensors and stopSensors, so each of them does its work at most once per
     * cycle even if called repeatedly.
     */
    private boolean running2;
    private final PersistedValue provisionedState;
    private TaskId sensorPolicyTask;
    private TaskId pedometerTask;
    /**
     * Null until setDelegate is called; while null, forwarded callbacks are no-ops and isAvailable
     * and isReady return false.
     */
    private CallSink delegate;
    private final PersistedValue mmdmeEnabled;
    private final PersistedValue mareEnabled;
    private final PersistedValue mdtmeEnabled;
    private final ModeListener modeListener;
    private final PairingListener pairingListener;
    private final PowerListener powerListener;
    private final ProvisionListener provisionListener;
    private final PersistedValue sleepModeEnabled;
    private final ConnectionListener connectionListener;
    private final PersistedValue mmdbEnabled;
    private final PersistedValue bleSafeConnectionStatus;
    private final PersistedValue closestBeaconIdent;
    private final ProximityListener proximityListener;
    /**
     * Mode value with default 1: 0 stops the sensors, 1 to 3 start them, and 2 also silences
     * several callbacks.
     */
    private final PersistedValue activeOmce;
    private final WakeLockListener wakeLockListener;
    private final MotionFlagListener motionListener;
    private final SleepListener sleepListener;
    private final PersistedValue parbgEnabled;
    private final AppLogger logger;
    // Assigned when the sensors are started.
    private TaskId pairingTask;

    /**
     * Only getInstance calls this. Every TaskId starts as ANON except pairingTask, which
     * startSensors sets to ANON before the only listener that reaches applyPairing is attached.
     */
    private SensorHub() {
        super(TaskSettings.SENSOR_KEY);
        serviceRegistry = EventDispatcher.getInstance();
        bleManager = AcornManager.getInstance();
        logger = new AppLogger(Constants.SENSOR_LOG);
        scanTask = TaskId.ANON;
        sensorTask = TaskId.ANON;
        activityTask = TaskId.ANON;
        significantMotionTask = TaskId.ANON;
        pedometerTask = TaskId.ANON;
        calibrationTask = TaskId.ANON;
        activityMonitorTask = TaskId.ANON;
        stepTask = TaskId.ANON;
        pendingTask = TaskId.ANON;
        idleTask = TaskId.ANON;
        sensorPolicyTask = TaskId.ANON;
        tiltTask = TaskId.ANON;
        gestureTask = TaskId.ANON;
        baseTask = TaskId.ANON;
        delegate = null;
        // Bound to this hub's task id; it receives the call flags and the closest beacon value
        // from the callbacks below.
        dataProcessor = new StateQuery(getTaskId());
        // Each listener built right after a PersistedValue is the one later attached to that
        // value; closestBeaconIdent has no listener and is only read. Nothing is attached during
        // construction.
        mmdmeEnabled = new PersistedValue("MMDME", false);
        pairingListener = new PairingListener(this);
        provisionedState = new PersistedValue("provisionedState", 0);
        provisionListener = new ProvisionListener(this);
        activeOmce = new PersistedValue("ActiveOmce", 1);
        modeListener = new ModeListener(this);
        mareEnabled = new PersistedValue("MARE", false);
        powerListener = new PowerListener(this);
        mdtmeEnabled = new PersistedValue("MDTME", false);
        proximityListener = new ProximityListener(this);
        bleSafeConnectionStatus = new PersistedValue("bSafeBleServiceConnactionStatus", 0);
        motionListener = new MotionFlagListener(this);
        sleepModeEnabled = new PersistedValue("sleepMode", false);
        sleepListener = new SleepListener(this);
        mmdbEnabled = new PersistedValue("MMDB", false);
        connectionListener = new ConnectionListener();
        parbgEnabled = new PersistedValue("PARBG", false);
        wakeLockListener = new WakeLockListener(this);
        closestBeaconIdent = new PersistedValue("closestbSafeBeaconIdent", 0);
        initialised = false;
        running2 = false;
        // The same reset that resetSettings repeats later, but only once initialised.
        DefaultGuardianHost.reset();
    }

    // Several callbacks are not forwarded while ActiveOmce is 2.
    @Override
    public void onStatusChanged(boolean flag) {
        if (activeOmce.getInt() != 2 && this.delegate != null) {
            this.delegate.onStatusChanged(flag);
        }

    }

    @Override
    public boolean shouldIntercept(boolean flag, int value) {
        // Returns false in mode 2 without asking the delegate or dataProcessor.
        boolean intercepted = false;
        if (activeOmce.getInt() == 2) {
            return false;
        }

        if (delegate != null) {
            intercepted = this.delegate.shouldIntercept(flag, value);
        }

        // The non-short-circuit OR still calls isAtLevel when the delegate already said true; for
        // example a delegate answer of true with isAtLevel false gives true, and with no delegate
        // the result is isAtLevel alone.
        return intercepted | dataProcessor.isAtLevel(closestBeaconIdent.getValue());
    }

    @Override
    protected void handleUnknownMessage(TaskId source, Message2 message) {
        // The message is only logged and then dropped; no reply is sent to the source task.
        this.logger.warn(this, "Unrecognized message: source task = " + source.getName() + " message type = " + message.getClass().getName());
    }

    @Override
    public void onCleared() {
        if (this.delegate != null) {
            this.delegate.onCleared();
        }

    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (this.delegate != null) {
            this.delegate.onConnectionChanged(connected);
        }

    }

    @Override
    public void onContactEvent(String first, String second, boolean flag) {
        if (this.delegate != null) {
            this.delegate.onContactEvent(first, second, flag);
        }

    }

    @Override
    public void onRefreshed() {
        if (this.delegate != null) {
            this.delegate.onRefreshed();
        }

    }

    @Override
    public void onCallInfo(CallSink.CallInfo info) {
        // In mode 2 neither the delegate nor dataProcessor sees the call info; otherwise the flags
        // reach dataProcessor even when no delegate is set.
        if (activeOmce.getInt() != 2) {
            if (this.delegate != null) {
                this.delegate.onCallInfo(info);
            }

            dataProcessor.checkFlags(info.getFirstFlag(), info.getSecondFlag(), info.getThirdFlag());
            dataProcessor.isAbove(closestBeaconIdent.getValue());
        }
    }

    @Override
    public void onIdentifierReceived(String identifier) {
        if (this.delegate != null) {
            this.delegate.onIdentifierReceived(identifier);
        }

    }

    @Override
    public void onAvailabilityChanged(boolean available) {
        if (this.delegate != null) {
            this.delegate.onAvailabilityChanged(available);
        }

    }

    @Override
    public void onIncomingEvent(String first, String second, boolean flag) {
        if (activeOmce.getInt() != 2 && this.delegate != null) {
            this.delegate.onIncomingEvent(first, second, flag);
        }

    }

    /**
     * Does nothing unless initialise ran. The singleton is cleared after closing, so the next
     * getInstance builds a new hub with fresh persisted values and listeners.
     */
    public void shutdown() {
        if (initialised) {
            this.logger.trace(this, "Common PC library shutting down.");
            initialised = false;
            this.close(false);
            clearInstance();
        }
    }

    /**
     * Resources are taken only after the base open succeeds: the PARBG wake lock if enabled, a BLE
     * reason under this task's name, and the two root listeners. close releases each of these.
     */
    @Override
    public boolean isOpen() {
        if (!super.isOpen()) {
            return false;
        } else {
            // The lock is taken here only if PARBG is already on; later flips of PARBG are handled
            // by applyParbgLock through the listener attached below.
            if (parbgEnabled.isEnabled()) {
                wakeLock = DeviceUtils.acquireLock("PARBG_LOCK", true);
            }

            this.bleManager.registerReason(this.getTaskId().getName());
            // Root of the listener chain: provisioning changes reach applyProvision, which in turn
            // attaches the mode listener.
            this.provisionedState.setListener(this.getTaskId(), provisionListener);
            this.parbgEnabled.setListener(this.getTaskId(), wakeLockListener);
            return true;
        }
    }

    /**
     * Synchronized on the class, like getInstance, so clearing and lazy creation cannot
     * interleave.
     */
    private static synchronized void clearInstance() {
        instance = null;
    }

    public EventDispatcher getServiceRegistry() {
        return serviceRegistry;
    }

    /**
     * The mode is read when the change arrives. ADD starts the sensors unless the mode is 0 and
     * then attaches five listeners; REMOVE detaches them before stopping; CHANGE acts only once
     * initialised. Example: 1 to 0 runs stopSensors, and a later 0 to 3 runs startSensors again
     * because running2 is false by then.
     */
    private void applyModeChange(ChangeType change) {
        int mode = activeOmce.getValue();
        if (change == ChangeType.ADD) {
            if (mode != 0) {
                this.startSensors();
            }

            mareEnabled.setListener(this.getTaskId(), powerListener);
            mdtmeEnabled.setListener(this.getTaskId(), proximityListener);
            bleSafeConnectionStatus.setListener(this.getTaskId(), motionListener);
            sleepModeEnabled.setListener(this.getTaskId(), sleepListener);
            mmdbEnabled.setListener(this.getTaskId(), connectionListener);
        } else if (change == ChangeType.REMOVE) {
            mareEnabled.detach();
            mdtmeEnabled.detach();
            bleSafeConnectionStatus.detach();
            sleepModeEnabled.detach();
            mmdbEnabled.detach();
            this.stopSensors();
        } else if (change == ChangeType.CHANGE) {
            if (mode == 0) {
                if (initialised) {
                    this.stopSensors();
                }
            } else if ((mode == 1 || mode == 2 || mode == 3) && initialised) {
                this.startSensors();
            }
        }

    }

    /**
     * The flag is bit 0 of the connection status: status 3 gives 3 & 1 = 1, which stops the motion
     * sensors, while status 2 gives 0 and starts them.
     */
    private void applyMotionSensors(boolean connected) {
        if (connected) {
            this.stopMotionSensors();
        } else {
            this.startMotionSensors();
        }

    }

    @Override
    public boolean isAvailable() {
        return delegate != null && delegate.isAvailable();
    }

    @Override
    public boolean activate() {
        return super.activate();
    }

    /**
     * Driven by MMDB. Enabling starts one PickupPolicyTask if none is tracked; disabling closes
     * the tasks tracked in pendingTask and idleTask.
     */
    private void applyIdleState(boolean enabled) {
        if (enabled) {
            if (idleTask.equals(TaskId.ANON)) {
                PickupPolicyTask pickupTask = new PickupPolicyTask();
                idleTask = pickupTask.getTaskId();
                // Every child task here is opened before it is started, and its id is recorded
                // before either call.
                pickupTask.isOpen();
                pickupTask.start();
            }
        } else {
            ManagedTask task;
            // An id goes back to ANON only when its task was found and closed, so an id the
            // registry cannot find stays tracked.
            if (!pendingTask.equals(TaskId.ANON) && (task = serviceRegistry.findTask(pendingTask)) != null) {
                task.close(false);
                pendingTask = TaskId.ANON;
            }

            if (!idleTask.equals(TaskId.ANON) && (task = serviceRegistry.findTask(idleTask)) != null) {
                task.close(false);
                idleTask = TaskId.ANON;
            }
        }

    }

    /**
     * Lazy, synchronized creation; after shutdown clears the instance, the next call builds a new
     * hub.
     */
    public static synchronized SensorHub getInstance() {
        if (instance == null) {
            instance = new SensorHub();
        }

        return instance;
    }

    /**
     * Only ADD and CHANGE act: true starts a PairingTask if none is tracked, and false closes the
     * tracked one. REMOVE makes no change here; the pairing task is then closed by stopSensors.
     */
    private void applyPairing(ChangeType change, boolean enabled) {
        if (change == ChangeType.ADD || change == ChangeType.CHANGE) {
            if (enabled) {
                if (pairingTask.equals(TaskId.ANON)) {
                    // The task gets this hub as its argument.
                    PairingTask pairing = new PairingTask(this);
                    pairingTask = pairing.getTaskId();
                    pairing.isOpen();
                    pairing.start();
                }
            } else if (!pairingTask.equals(TaskId.ANON)) {
                TaskThread task = serviceRegistry.findTask(pairingTask);
                if (task != null) {
                    task.close(false);
                    pairingTask = TaskId.ANON;
                }
            }
        }

    }

    /**
     * Driven by MDTME; synchronized, so two calls cannot both see ANON and start two calibration
     * tasks.
     */
    private synchronized void applyCalibration(boolean enabled) {
        if (enabled) {
            if (calibrationTask.equals(TaskId.ANON)) {
                CalibrationTask calibration = new CalibrationTask(this.bleManager);
                calibrationTask = calibration.getTaskId();
                calibration.isOpen();
                calibration.start();
            }
        } else if (!calibrationTask.equals(TaskId.ANON)) {
            TaskThread task = serviceRegistry.findTask(calibrationTask);
            if (task != null) {
                task.close(false);
                calibrationTask = TaskId.ANON;
            }
        }

    }

    /**
     * Brings the wake lock in line with PARBG; the null check stops a second acquire when isOpen
     * already took the lock.
     */
    private void applyParbgLock() {
        if (parbgEnabled.isEnabled()) {
            if (wakeLock == null) {
                wakeLock = DeviceUtils.acquireLock("PARBG_LOCK", true);
            }
        } else if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

    }

    /**
     * Driven by MARE; uses the AcornManager singleton, the same one held in bleManager.
     */
    private void applyBleState(boolean enabled) {
        if (enabled) {
            AcornManager.getInstance().startEngine();
        } else {
            AcornManager.getInstance().stopEngine();
        }

    }

    @Override
    public boolean close(boolean forceClose) {
        // Returns false when not running, so a second close neither detaches nor releases again.
        if (!isRunning()) {
            return false;
        } else {
            // Undoes what isOpen set up: both root listeners, the BLE reason and the wake lock,
            // before the base close runs.
            provisionedState.detach();
            parbgEnabled.detach();
            this.bleManager.removeReason(this.getTaskId().getName());
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }

            super.close(forceClose);
            return true;
        }
    }

    /**
     * ADD attaches the mode listener, REMOVE detaches it, and CHANGE leaves it attached, so sensor
     * state follows ActiveOmce only while provisioned.
     */
    private void applyProvision(ChangeType change) {
        provisionedState.getValue();
        if (change == ChangeType.ADD) {
            activeOmce.setListener(this.getTaskId(), modeListener);
        } else if (change == ChangeType.REMOVE) {
            activeOmce.detach();
        }

    }

    /**
     * initialised is set before opening, so later calls are ignored even when the open returned
     * false.
     */
    public void initialise() {
        if (!initialised) {
            this.logger.trace(this, "Common PC library initialising.");
            initialised = true;
            this.isOpen();
            start();
        }
    }

    /**
     * Runs only when startSensors ran first, so pairingTask is already set when it is compared
     * below. Each id goes back to ANON only when its task was found and closed; otherwise the
     * id is kept.
     */
    private synchronized void stopSensors() {
        if (running2) {
            running2 = false;
            ManagedTask task;
            (new TaskEventDispatcher(TaskId.ANON)).sendRequest();
            // Activity sensors go first, and they take the motion sensors with them.
            this.stopActivitySensors();
            // The scan task is stopped but its id is kept.
            if ((task = serviceRegistry.findTask(scanTask)) != null) {
                task.close(false);
            }

            // MMDME is detached before the pairing task is closed, the reverse of startSensors,
            // which attaches it after starting its tasks.
            mmdmeEnabled.detach();
            if (!pairingTask.equals(TaskId.ANON)) {
                task = serviceRegistry.findTask(pairingTask);
                if (task != null) {
                    task.close(false);
                    pairingTask = TaskId.ANON;
                }
            }

            if (!gestureTask.equals(TaskId.ANON)) {
                task = serviceRegistry.findTask(gestureTask);
                if (task != null) {
                    task.close(false);
                    gestureTask = TaskId.ANON;
                }
            }

            if (!tiltTask.equals(TaskId.ANON)) {
                task = serviceRegistry.findTask(tiltTask);
                if (task != null) {
                    task.close(false);
                    tiltTask = TaskId.ANON;
                }
            }

            if (!sensorPolicyTask.equals(TaskId.ANON)) {
                task = serviceRegistry.findTask(sensorPolicyTask);
                if (task != null) {
                    task.close(false);
                    sensorPolicyTask = TaskId.ANON;
                }
            }

            if (!stepTask.equals(TaskId.ANON)) {
                task = serviceRegistry.findTask(stepTask);
                if (task != null) {
                    task.close(false);
                    stepTask = TaskId.ANON;
                }
            }

            if (!sensorTask.equals(TaskId.ANON)) {
                task = serviceRegistry.findTask(sensorTask);
                if (task != null) {
                    task.close(false);
                    sensorTask = TaskId.ANON;
                }
            }

            if (!baseTask.equals(TaskId.ANON)) {
                task = serviceRegistry.findTask(baseTask);
                if (task != null) {
                    task.close(false);
                    baseTask = TaskId.ANON;
                }
            }

        }
    }

    /**
     * Reads sleepMode directly: on stops the activity and motion tasks, off starts the activity
     * tasks again.
     */
    private void applySleepMode() {
        if (sleepModeEnabled.isEnabled()) {
            this.stopActivitySensors();
        } else {
            this.startActivitySensors();
        }

    }

    @Override
    public void onDismissed() {
        if (this.delegate != null) {
            this.delegate.onDismissed();
        }

    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (this.delegate != null) {
            this.delegate.onVisibilityChanged(visible);
        }

    }

    @Override
    public void onCallDetails(CallSink.CallDetails details) {
        if (this.delegate != null) {
            this.delegate.onCallDetails(details);
        }

        dataProcessor.checkFlags(details.getFirstFlag(), details.getSecondFlag(), details.getThirdFlag());
    }

    @Override
    public void onCallEnded() {
        if (this.delegate != null) {
            this.delegate.onCallEnded();
        }

        dataProcessor.isPaused();
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        if (this.delegate != null) {
            this.delegate.onEnabledChanged(enabled);
        }

    }

    @Override
    public void onActiveChanged(boolean active) {
        if (this.delegate != null) {
            this.delegate.onActiveChanged(active);
        }

    }

    /**
     * Has effect only after initialise.
     */
    public void resetSettings() {
        if (this.initialised) {
            DefaultGuardianHost.reset();
        }
    }

    @Override
    public void onSensorsStarted() {
        if (this.delegate != null) {
            this.delegate.onSensorsStarted();
        }

    }

    /**
     * Checks initialised only, not running2, so it can start activity tasks even while the main
     * sensor tasks are stopped; each restart also reports onSensorsStarted.
     */
    public void restartSensors() {
        if (this.initialised) {
            this.stopActivitySensors();
            this.startActivitySensors();
        }
    }

    /**
     * All seven tasks are built and their ids recorded first, then all are opened, then all are
     * started, in the same order; stopSensors later closes them by these ids.
     */
    private synchronized void startSensors() {
        if (!running2) {
            running2 = true;
            DrivingPolicyTask drivingPolicyTask = new DrivingPolicyTask();
            baseTask = drivingPolicyTask.getTaskId();
            SensorDataTask sensorDataTask = new SensorDataTask();
            sensorTask = sensorDataTask.getTaskId();
            ScanTask scan = new ScanTask();
            scanTask = scan.getTaskId();
            DrivingTrackingTask trackingTask = new DrivingTrackingTask();
            stepTask = trackingTask.getTaskId();
            SensorPolicyTask policyTask = new SensorPolicyTask();
            sensorPolicyTask = policyTask.getTaskId();
            TiltPolicyTask tiltPolicyTask = new TiltPolicyTask();
            tiltTask = tiltPolicyTask.getTaskId();
            DrivingPolicy drivingPolicy = new DrivingPolicy(this);
            gestureTask = drivingPolicy.getTaskId();
            drivingPolicyTask.isOpen();
            sensorDataTask.isOpen();
            scan.isOpen();
            trackingTask.isOpen();
            policyTask.isOpen();
            tiltPolicyTask.isOpen();
            drivingPolicy.isOpen();
            drivingPolicyTask.start();
            sensorDataTask.start();
            scan.start();
            trackingTask.start();
            policyTask.start();
            tiltPolicyTask.start();
            drivingPolicy.start();
            // pairingTask must be ANON before the MMDME listener is attached, because applyPairing
            // compares it at once.
            pairingTask = TaskId.ANON;
            mmdmeEnabled.setListener(this.getTaskId(), pairingListener);
            this.startActivitySensors();
        }
    }

    private void startMotionSensors() {
        PauseResumeZoneTask motionTask;
        // The significant-motion task starts only when the device reports that sensor; the
        // ZoneMonitorTask below starts whether or not it does.
        if (significantMotionTask.equals(TaskId.ANON) && DeviceUtils.hasSensor("significantMotionSensor")) {
            motionTask = new PauseResumeZoneTask(this.bleManager);
            significantMotionTask = motionTask.getTaskId();
            motionTask.isOpen();
            motionTask.start();
        }

        if (pedometerTask.equals(TaskId.ANON)) {
            ZoneMonitorTask monitorTask = new ZoneMonitorTask(this.bleManager);
            pedometerTask = monitorTask.getTaskId();
            monitorTask.isOpen();
            monitorTask.start();
        }

    }

    /**
     * Each task starts only if none is tracked, so repeated calls add nothing. Motion tasks start
     * only while MARE is on.
     */
    private void startActivitySensors() {
        BSafeConnectionTask connectionTask;
        if (activityTask.equals(TaskId.ANON)) {
            connectionTask = new BSafeConnectionTask(this.bleManager);
            activityTask = connectionTask.getTaskId();
            connectionTask.isOpen();
            connectionTask.start();
        }

        if (activityMonitorTask.equals(TaskId.ANON)) {
            ExternalDrivingZoneTask zoneTask = new ExternalDrivingZoneTask(this.bleManager, false);
            activityMonitorTask = zoneTask.getTaskId();
            zoneTask.isOpen();
            zoneTask.start();
        }

        if (mareEnabled.isEnabled()) {
            this.startMotionSensors();
        }

        // Reported to the delegate on every call, even when nothing new was started.
        this.onSensorsStarted();
    }

    @Override
    public void onExpired() {
        if (this.delegate != null) {
            this.delegate.onExpired();
        }

    }

    @Override
    public void onValueReceived(String key, int value) {
        if (activeOmce.getInt() != 2 && this.delegate != null) {
            this.delegate.onValueReceived(key, value);
        }

    }

    @Override
    public void onSlotChanged(int slot, boolean flag) {
        if (this.delegate != null) {
            this.delegate.onSlotChanged(slot, flag);
        }

    }

    @Override
    public void onOpened() {
        if (this.delegate != null) {
            this.delegate.onOpened();
        }

    }

    @Override
    public void onTextReceived(String text) {
        if (this.delegate != null) {
            this.delegate.onTextReceived(text);
        }

    }

    @Override
    public boolean isReady() {
        return delegate != null && delegate.isReady();
    }

    @Override
    public void onStarted() {
        if (this.delegate != null) {
            this.delegate.onStarted();
        }

    }

    @Override
    public void onStopped() {
        if (this.delegate != null) {
            this.delegate.onStopped();
        }

    }

    @Override
    public void onPolicyApplied(PolicyBase policy) {
        if (delegate != null) {
            delegate.onPolicyApplied(policy);
        }

    }

    /**
     * Replaces any earlier delegate; passing null stops all forwarding.
     */
    public void setDelegate(CallSink sink) {
        this.delegate = sink;
    }

    private void stopMotionSensors() {
        ManagedTask task;
        if (!significantMotionTask.equals(TaskId.ANON) && (task = serviceRegistry.findTask(significantMotionTask)) != null) {
            task.close(false);
            significantMotionTask = TaskId.ANON;
        }

        if (!pedometerTask.equals(TaskId.ANON) && (task = serviceRegistry.findTask(pedometerTask)) != null) {
            task.close(false);
            pedometerTask = TaskId.ANON;
        }

    }

    /**
     * Closes the zone task, then the connection task, then the motion tasks, so stopping activity
     * always stops motion too.
     */
    private void stopActivitySensors() {
        ManagedTask task;
        if (!activityMonitorTask.equals(TaskId.ANON) && (task = serviceRegistry.findTask(activityMonitorTask)) != null) {
            task.close(false);
            activityMonitorTask = TaskId.ANON;
        }

        if (!activityTask.equals(TaskId.ANON) && (task = serviceRegistry.findTask(activityTask)) != null) {
            task.close(false);
            activityTask = TaskId.ANON;
        }

        this.stopMotionSensors();
    }

    /**
     * The three listeners that take a ChangeType map onValueChanged to ADD, onNotify to CHANGE and
     * onRemove to REMOVE.
     */
    enum ChangeType {
        ADD,
        CHANGE,
        REMOVE
    }

    /**
     * Watches MDTME; removal forces calibration off whatever the last value was.
     */
    private static class ProximityListener extends RegistryListener {
        final SensorHub outer;

        ProximityListener(SensorHub outer) {
            this.outer = outer;
        }

        @Override
        public boolean onValueChanged() {
            this.outer.applyCalibration(this.getValue().getBoolValue());
            return true;
        }

        @Override
        public void onNotify() {
            this.outer.applyCalibration(this.getValue().getBoolValue());
        }

        @Override
        public boolean onRemove() {
            this.outer.applyCalibration(false);
            return true;
        }
    }

    /**
     * Watches sleepMode and reacts only to notifications, reading the value through the hub.
     */
    private static class SleepListener extends RegistryListener {
        final SensorHub outer;

        SleepListener(SensorHub outer) {
            this.outer = outer;
        }

        @Override
        public void onNotify() {
            this.outer.applySleepMode();
        }
    }

    /**
     * Inner class that reaches the hub through SensorHub.this, so unlike the others it is built
     * without an argument. Watches MMDB; removal forces the idle state off.
     */
    private class ConnectionListener extends RegistryListener {

        @Override
        public boolean onValueChanged() {
            SensorHub.this.applyIdleState(this.getValue().getBoolValue());
            return true;
        }

        @Override
        public void onNotify() {
            SensorHub.this.applyIdleState(this.getValue().getBoolValue());
        }

        @Override
        public boolean onRemove() {
            SensorHub.this.applyIdleState(false);
            return true;
        }
    }

    /**
     * Watches MMDME; onRemove passes the current value, but applyPairing takes no action for
     * REMOVE.
     */
    private static class PairingListener extends RegistryListener {
        final SensorHub outer;

        PairingListener(SensorHub outer) {
            this.outer = outer;
        }

        @Override
        public boolean onValueChanged() {
            this.outer.applyPairing(ChangeType.ADD, this.getValue().getBoolValue());
            return true;
        }

        @Override
        public void onNotify() {
            this.outer.applyPairing(ChangeType.CHANGE, this.getValue().getBoolValue());
        }

        @Override
        public boolean onRemove() {
            this.outer.applyPairing(ChangeType.REMOVE, this.getValue().getBoolValue());
            return true;
        }
    }

    /**
     * Watches PARBG and ignores the notified value; applyParbgLock rereads the flag itself.
     */
    private static class WakeLockListener extends RegistryListener {
        final SensorHub outer;

        WakeLockListener(SensorHub outer) {
            this.outer = outer;
        }

        @Override
        public void onNotify() {
            this.outer.applyParbgLock();
        }
    }

    /**
     * Watches MARE; removal stops the BLE engine. MARE also decides whether startActivitySensors
     * starts the motion tasks.
     */
    private static class PowerListener extends RegistryListener {
        final SensorHub outer;

        PowerListener(SensorHub outer) {
            this.outer = outer;
        }

        @Override
        public boolean onValueChanged() {
            this.outer.applyBleState(this.getValue().getBoolValue());
            return true;
        }

        @Override
        public void onNotify() {
            this.outer.applyBleState(this.getValue().getBoolValue());
        }

        @Override
        public boolean onRemove() {
            this.outer.applyBleState(false);
            return true;
        }
    }

    /**
     * Watches ActiveOmce; attached only while provisioned, through applyProvision.
     */
    private static class ModeListener extends RegistryListener {
        final SensorHub outer;

        ModeListener(SensorHub outer) {
            this.outer = outer;
        }

        @Override
        public boolean onValueChanged() {
            this.outer.applyModeChange(ChangeType.ADD);
            return true;
        }

        @Override
        public void onNotify() {
            this.outer.applyModeChange(ChangeType.CHANGE);
        }

        @Override
        public boolean onRemove() {
            this.outer.applyModeChange(ChangeType.REMOVE);
            return true;
        }
    }

    /**
     * Watches provisionedState; attached in isOpen and detached in close.
     */
    private static class ProvisionListener extends RegistryListener {
        final SensorHub outer;

        ProvisionListener(SensorHub outer) {
            this.outer = outer;
        }

        @Override
        public boolean onValueChanged() {
            this.outer.applyProvision(ChangeType.ADD);
            return true;
        }

        @Override
        public void onNotify() {
            this.outer.applyProvision(ChangeType.CHANGE);
        }

        @Override
        public boolean onRemove() {
            this.outer.applyProvision(ChangeType.REMOVE);
            return true;
        }
    }

    /**
     * Watches the connection status and is notified of changes only.
     */
    private static class MotionFlagListener extends RegistryListener {
        final SensorHub outer;

        MotionFlagListener(SensorHub outer) {
            this.outer = outer;
        }

        // Bit 0 of the connection status selects whether motion sensors are stopped.
        @Override
        public void onNotify() {
            this.outer.applyMotionSensors((this.getValue().getIntValue() & 1) == 1);
        }
    }
}
