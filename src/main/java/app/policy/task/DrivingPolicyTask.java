/*
 * Measures phone call durations and sends them as Reading messages to the reporting task. Call and
 * handsfree topic events update the call flags and start time; the fluxContext value, through
 * CallListener, stamps an end time when motion leaves MOVING; the drivingState value, through
 * DrivingStateListener, restarts the timing or reports it. A hang-up reports directly only while
 * drivingState reads YES and a call is active. isOpen registers both listeners and topics, and
 * close removes them, each only after the superclass call succeeds.
 */
package app.policy.task;

import app.solrarix.CallEvent;
import app.solrarix.MuteEvent;
import app.defect.AppLogger;
import app.event.Reading;
import app.messages.MotionState;
import app.messages.TriStateFlag;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.sensors.StateDefaults;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.task.TopicMessage;
import app.timer.Clock;

import config.LogTags;
import config.TaskIds;

import flux.FluxDefaults;

public class DrivingPolicyTask extends ManagedTask {

    private AppLogger logger = new AppLogger(LogTags.DRIVING_POLICY);
    private CallListener callListener;

    private PersistedValue fluxContext;
    private boolean callActive;
    private boolean callRinging;
    private boolean handsfreeOn;
    /**
     * Starts true if either handsfree setting is on, and afterwards follows the mute flag of
     * handsfree topic events.
     */
    private boolean handsfreeFlag;
    private long callStartTime;
    private long callEndTime;
   
    private DrivingStateListener drivingStateListener;
    private PersistedValue drivingState;

    public DrivingPolicyTask() {

        super(TaskIds.DRIVING_POLICY);

        callActive = false;
        callRinging = false;
        handsfreeOn = false;
        callListener = new CallListener();

        handsfreeFlag = PolicySettings.getInstance().isHandsfreeEnabled() || PolicySettings.getInstance().isHandsfreeDefault();
        
        fluxContext = new PersistedValue("fluxContext", FluxDefaults.CONTEXT);
        drivingState= new PersistedValue("drivingState", StateDefaults.DRIVING_DEFAULT);
        drivingStateListener = new DrivingStateListener();

        // Both stamps start equal, so the end >= start check in onCallStateChanged holds until a
        // new start is recorded.
        callStartTime = Clock.getMonotonicTime();
        callEndTime = Clock.getMonotonicTime();

    }

    /**
     * Fed by the drivingState value. YES resets callStartTime; leaving YES during an active call
     * reports callEndTime - callStartTime, e.g. 61000 - 1000 = 60000 clock units, using the
     * current time as the end when callEndTime predates callStartTime.
     */
    private void onCallStateChanged(boolean inCall) {

        if (inCall) {
            callStartTime = Clock.getMonotonicTime();
        } else if (callActive) {
            // An end stamp older than the start means motion has not left MOVING since the call
            // began, so the current time closes the interval.
            long end = callEndTime >= callStartTime ? callEndTime : Clock.getMonotonicTime();
            long diff = end - callStartTime;
            sendMsg(TaskIds.REPORTING, new Reading(diff, callRinging, handsfreeFlag, handsfreeOn));
        }
    }

    private void onDrivingStateChanged(boolean movingState) {

        if (movingState)
            return;

        // Any motion state other than MOVING records an end stamp; MOVING leaves the previous
        // stamp in place.
        callEndTime = Clock.getMonotonicTime();
    }

    @Override
    protected void handleUnknownMessage(TaskId source, Message2 msg) {

        logger.warn(this, "Unrecognized message: source task = " + source.getName() + " message type = " + msg.getClass().getName());

    }

    @Override
    protected void handleTopic(String topic, TopicMessage msg) {

        long diff;

        switch (topic) {
            case "com.cogosense.policy.policy.call":
                // Read on each event: a hang-up is reported here only when drivingState is YES,
                // e.g. answer at 2000 and hang up at 5000 sends a Reading of 3000.
                TriStateFlag drivingNotifyFlag = TriStateFlag.fromInt(drivingState.getInt());
                if (msg instanceof CallEvent) {
                    CallEvent callEvent = (CallEvent)msg;
                    switch (callEvent.getType()) {
                    case ANSWER:
                        callActive = true;
                        callStartTime = Clock.getMonotonicTime();
                        break;
                    case HANGUP:
                        if (drivingNotifyFlag == TriStateFlag.YES && callActive) {
                            diff = Clock.getMonotonicTime() - callStartTime;
                            sendMsg(TaskIds.REPORTING, new Reading(diff, callRinging, handsfreeFlag, handsfreeOn));
                        }
                        // Cleared after the check, so a second HANGUP sends nothing.
                        callActive = false;
                        break;

                    case DIALLING:
                        callRinging = false;
                        // handsfreeOn takes the event's incoming flag for both dialling and
                        // ringing; only RINGING sets callRinging.
                        handsfreeOn = callEvent.isIncoming();
                        break;

                    case RINGING:
                        callRinging = true;
                        handsfreeOn = callEvent.isIncoming();
                        break;

                    default:
                        break;
                    }
                    break;
                } else {
                    break;
                }
            case "com.cogosense.policy.policy.handsfree":
                if (msg instanceof MuteEvent) {
                    MuteEvent handsFreeEvent = (MuteEvent)msg;
                    handsfreeFlag = handsFreeEvent.isMuted();
                }
                break;
            default:
                return;
        }
    }

    @Override
    public boolean isOpen() {

        if (!super.isOpen()) {
            return false;
        }

        // Listeners and topics attach only once the base task has opened; close undoes both in the
        // same order.
        fluxContext.register(getTaskId(),  callListener);
        drivingState.register(getTaskId(), drivingStateListener);

        subscribe("com.cogosense.policy.policy.call");
        subscribe("com.cogosense.policy.policy.handsfree");

        return true;
    }

    @Override
    public boolean close(boolean forceClose) {

        if (!super.close(forceClose)) {
            return false;
        }

        fluxContext.unregister();
        drivingState.unregister();

        unsubscribe("com.cogosense.policy.policy.call");
        unsubscribe("com.cogosense.policy.policy.handsfree");

        return true;

    }

    private class CallListener extends RegistryListener {

        @Override
        public void onNotify() {

            // Registered on fluxContext; feeds onDrivingStateChanged with whether the motion code
            // maps to MOVING.
            MotionState motionState = MotionState.fromCode(getValue().getIntValue());

            onDrivingStateChanged(motionState == MotionState.MOVING);
        }
    }

    private class DrivingStateListener extends RegistryListener {

        @Override
        public void onNotify() {

            // Registered on drivingState; a YES value starts call timing and any other value may
            // report it.
            TriStateFlag stateFlag = TriStateFlag.fromInt(getValue().getIntValue());

            onCallStateChanged(stateFlag == TriStateFlag.YES);
        }
    }
}
