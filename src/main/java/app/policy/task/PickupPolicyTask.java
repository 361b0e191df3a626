/*
 * Decides whether a device pick-up happened while the vehicle was moving and, if so, notifies the
 * call state machine with PolicyEvent.pickedUp. A stable vehicle-state event marks the pick-up;
 * when fluxContext reads MOVING a GPS sampling schedule is added, each fix is classified and
 * checked against the history, and the schedule is removed once a verdict is reached. Driving
 * start and passenger state YES set the suppressed flag that silences detection. On open the task
 * joins the driving tracking task's listeners, and joins again whenever that task starts.
 */
package app.policy.task;

import app.solrarix.CallNotifier;
import app.defect.AppLogger;
import app.meltevan.GpsFix;
import app.messages.MotionState;
import app.messages.TriStateValue;
import app.motion.TripController;
import app.motion.VehicleState;
import app.motion.VehicleStateListener;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.sensors.StateDefaults;
import app.task.EventDispatcher;
import app.task.ManagedTask;
import app.task.TaskListener;
import app.timer.CountdownTimer;

import acorn.core.AcornManager;

import config.LogTags;
import config.TaskIds;

import flux.FluxDefaults;

import sensor.SampleListener;
import sensor.Schedule;
import sensor.SensorData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PickupPolicyTask extends ManagedTask implements VehicleStateListener,
                                                             DrivingListener,
                                                             SampleListener {

    /**
     * Every classification since the current schedule started, held as MovingState values and
     * cleared when a new schedule is added.
     */
    List         speedHistory = new ArrayList();
    private final AppLogger       logger          = new AppLogger(LogTags.PICKUP_POLICY);
    private Schedule pickupSchedule;
    private final TaskEventDispatcher taskHelper = new TaskEventDispatcher(getTaskId());
    private final CallNotifier      stateMachine    = new CallNotifier(getTaskId());
    private final TripController       pickupTimer     = new TripController(getTaskId());
    private final PersistedValue passengerState   = new PersistedValue("passengerState", StateDefaults.PASSENGER_DEFAULT);
    private final PassengerStateListener passengerStateListener = new PassengerStateListener();
    private final IgnitionListener ignitionListener = new IgnitionListener();
    private boolean pickedUpFlag = false;
    /**
     * Debounce for pickedUpFlag: while it has not expired, further stable events are ignored.
     */
    private final CountdownTimer debounceTimer = new CountdownTimer(15000L, true);
    private boolean suppressed = false;
    private boolean timerRunning = false;
    private final PersistedValue journeyUuid = new PersistedValue("currentJourneyUuid", "");
    private final PersistedValue fluxContext = new PersistedValue("fluxContext", FluxDefaults.CONTEXT);
    /**
     * Speed in metres per second at or above which a reliable fix counts as moving; defaults to
     * 3.0.
     */
    private final PersistedValue speedThreshold = new PersistedValue("DFT", 3.0F);
    /**
     * Minimum counts of matching entries in speedHistory before stationary or moving is accepted,
     * defaulting to 2 and 3.
     */
    private final PersistedValue minStationarySamples = new PersistedValue("CFVS", 2);
    private final PersistedValue minMovingSamples = new PersistedValue("CFVM", 3);

    public PickupPolicyTask() {
        super(TaskIds.PICKUP_POLICY);
    }

    private MovingState applyStateHysteresis(GpsFix gpsFix) {
        MovingState motionTransition = classifyGps(gpsFix);
        // Counts every matching entry in the history, not only consecutive ones. With the default
        // of 3 moving samples, the first and second Moving fixes come back Undetermined and the
        // third is accepted, even if other states came in between.
        int count = 0;

        speedHistory.add(motionTransition);

        Iterator iter;
        switch (motionTransition) {
            case MovingStateMoving:
                iter = speedHistory.iterator();
                while (iter.hasNext()) {

                    MovingState val = (MovingState)iter.next();

                    if (val == MovingState.MovingStateMoving) {
                        ++count;
                    }
                }

                if (count < minMovingSamples.getInt()) {
                    motionTransition = MovingState.MovingStateUndetermined;
                }
                break;
            case MovingStateStationary:
                iter = speedHistory.iterator();
                while (iter.hasNext()) {

                    MovingState val = (MovingState)iter.next();
                    if (val == MovingState.MovingStateStationary) {
                        ++count;
                    }
                }

                if (count < minStationarySamples.getInt()) {
                    motionTransition = MovingState.MovingStateUndetermined;
                }
                break;
            // Undetermined and NoGps are still added to the history but pass through unchanged.
            case MovingStateUndetermined:
            default:
                break;
        }
        return motionTransition;
    }

    private MovingState classifyGps(final GpsFix gpsFix) {

        MovingState state;

        if (!gpsFix.isValid()) {
            state = MovingState.MovingStateNoGps;
        } else {

            float speedAccuracyThreshold = 0.0F;
            float speedThresholdMetersPerSecond = 0.0F;
            boolean mSpeedReliable = false;

            // Fixes with horizontal accuracy of 15 or more are Undetermined without looking at
            // speed.
            if (gpsFix.getHorizontalAccuracy() < 15.0F) {

                speedThresholdMetersPerSecond = speedThreshold.getFloat();
                float speedValue = gpsFix.getSpeed();

                if (gpsFix.isComplete()) {
                    speedAccuracyThreshold = gpsFix.getSpeedAccuracy();
                } else {
                    // An incomplete fix is given 0.1 as its speed accuracy, which always passes
                    // the accuracy part of the reliability test.
                    speedAccuracyThreshold = 0.1F;
                }

                // Reliable means accuracy in (0, 7] and speed below 70; e.g. speed 5 with accuracy
                // 2 and threshold 3 gives Moving, speed 2 gives Stationary, and speed 80 or
                // accuracy 0 gives Undetermined.
                mSpeedReliable = (speedAccuracyThreshold > 0.0F) && (speedAccuracyThreshold <= 7.0F) && (speedValue < 70.0F);

                AppLogger varLogger = logger;

                Object accuracyString;

                if (mSpeedReliable) {
                    accuracyString = "accurate";
                } else {
                    accuracyString = "not accurate";
                }

                varLogger.debug(this,  "received GPS speed: " + speedValue + "m/s with accuracy of " + speedAccuracyThreshold + "m/s - deemed " + accuracyString +  " using speed accuracy");

                if (mSpeedReliable) {
                    if (speedValue >= speedThresholdMetersPerSecond) {
                        state = MovingState.MovingStateMoving;
                    } else {
                        state = MovingState.MovingStateStationary;
                    }
                } else {
                    state = MovingState.MovingStateUndetermined;
                }

            } else {
                mSpeedReliable = false;
                state = MovingState.MovingStateUndetermined;
            }
        }
        return state;
    }

    private void startMonitoring() {
        // notifyStop adds this task as a listener on the driving tracking task, if that task
        // exists.
        taskHelper.notifyStop(this);

    }

    private void setSuppressed(boolean flag) {
        suppressed = flag;
    }

    @Override
    public void onDrivingStarted() {

        // Also cancels any pending GPS check, so a pick-up seen just before driving starts
        // produces no event.
        suppressed = true;

        if (pickupSchedule != null) {

            AcornManager.getInstance().removeSchedule(pickupSchedule);
            pickupSchedule = null;
        }
    }

    @Override
    public void onVehicleState(VehicleState event) {
        if (suppressed) {
            return;
        }
        // Only a stable event with pickedUpFlag clear counts. Once the debounce has expired, the
        // next event of any kind just clears the flag, so detection resumes with the event after
        // it.
        if (!pickedUpFlag && event.stable) {

            MotionState state = MotionState.fromCode(fluxContext.getInt());

            pickedUpFlag = true;
            debounceTimer.restart();

            // A GPS check starts only when fluxContext reads MOVING and no schedule is already
            // pending; otherwise the pick-up is just logged.
            if (state != MotionState.MOVING || pickupSchedule != null) {
                logger.warn(this, "vehicle is stationary and device has been picked up");
            } else {
                logger.warn(this, "device has been picked up, checking if vehicle is moving");


                // This task is passed as the sample listener, so fixes arrive in onSensorData; the
                // history is cleared before the schedule is added.
                pickupSchedule = new Schedule(0L, 1000, 10, 10000, false, "pickupDeviceEventName", getTaskId(), this);

                speedHistory.clear();

                AcornManager.getInstance().addSchedule(pickupSchedule, true);
            }
        } else if (pickedUpFlag && debounceTimer.isExpired()) {
            pickedUpFlag = false;
        }
    }

    @Override
    public void onDrivingStopped() {
        suppressed = false;
    }

    @Override
    public void onStateApplied() {

        suppressed = false;

        // Stops the trip started in onJourneyEnded and clears timerRunning so the next journey end
        // can start a new one.
        if (timerRunning) {
            pickupTimer.stopTrip(this);
            timerRunning = false;
        }

        if (pickupSchedule != null) {
            AcornManager.getInstance().removeSchedule(pickupSchedule);
            pickupSchedule = null;
        }
    }

    @Override
    public boolean isOpen() {

        if (!super.isOpen()) {
            return false;
        }
        passengerState.register(getTaskId(), passengerStateListener);

        // Registers as a driving listener now; ignitionListener repeats this whenever the driving
        // tracking task starts.
        taskHelper.notifyStop(this);
        EventDispatcher.getInstance().addTaskListener(TaskIds.DRIVING_TRACKING, ignitionListener);
        return true;
    }

    @Override
    public boolean close(boolean forceClose) {

        if (!super.close(forceClose)) {
            return false;
        }
        EventDispatcher.getInstance().removeTaskListener(TaskIds.DRIVING_TRACKING, ignitionListener);
        taskHelper.notifyStart(this);
        passengerState.unregister();

        if (pickupSchedule != null) {
            AcornManager.getInstance().removeSchedule(pickupSchedule);
            pickupSchedule = null;
        }

        return true;
    }

    @Override
    public void onSensorData(SensorData dat, int a, int b) {

        if (pickupSchedule == null) {
            return;
        }

        GpsFix gpsFix = (GpsFix)dat;

        switch (applyStateHysteresis(gpsFix)) {
            case MovingStateUndetermined:
                // While a is below b an inconclusive fix leaves the schedule running for the next
                // sample; at or past b, Undetermined is treated as moving and NoGps as stationary.
                if (a < b) {
                    return;
                }
                logger.warn(this, "vehicle is assumed moving and device has been picked up");
                stateMachine.notifyState(PolicyEvent.pickedUp);
            break;
            case MovingStateStationary:
                logger.warn(this, "vehicle is stationary and device has been picked up");
            break;
            case MovingStateMoving:
                logger.warn(this, "vehicle is moving and device has been picked up");
                stateMachine.notifyState(PolicyEvent.pickedUp);
                break;
            case MovingStateNoGps:
                if (a < b) {
                    return;
                }
                logger.warn(this, "vehicle is assumed stationary and device has been picked up");
                break;
        }

        // Every verdict that does not return early removes the schedule, so at most one pickedUp
        // event comes from each schedule.
        AcornManager.getInstance().removeSchedule(pickupSchedule);

        pickupSchedule = null;


    }

    @Override
    public void onRegistered() {

    }

    @Override
    public void onJourneyEnded() {

        // A trip already running is left as is, so repeated journey ends do not restart it.
        if (timerRunning) {
            return;
        }

        pickedUpFlag = false;
        pickupTimer.reset();
        pickupTimer.startTrip( 10, false, "pickupDetection-" + journeyUuid.getString(), this);
        timerRunning = true;
    }

    enum MovingState {
        MovingStateUndetermined,
        MovingStateStationary,
        MovingStateMoving,
        MovingStateNoGps
    }

    private class PassengerStateListener extends RegistryListener {

        @Override
        public void onNotify() {

            // Suppression follows the passenger state: YES suppresses, any other value lifts it.
            setSuppressed(getValue().getIntValue() == TriStateValue.YES.getValue());

        }
    }

    private class IgnitionListener implements TaskListener {

        @Override
        public void onStart(ManagedTask task) {

            PickupPolicyTask.this.startMonitoring();
        }

        @Override
        public void onStop() {

        }
    }



}
