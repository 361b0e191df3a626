/*
 * Runs the driving-session UI as a state machine that starts in UNMANAGED once initialise runs.
 * DriveStartEvent calls startRegulation and enters MANAGED when the host is not in a call and the
 * backlight is on, or REGULATING when it is in a call; DriveStopEvent from MANAGED, EOD,
 * PASSENGER, REGULATING and VIOLATION returns to UNMANAGED. REGULATING's timeout raises
 * UnlockingTimerEvent and escalates to VIOLATION, whose own timeout raises RelockTimerEvent as a
 * self-transition. Each guard and action just forwards to one DrivingPolicy host method, so
 * besides the current state the machine keeps only the PolicyConfig whose timeout lengths it arms.
 */
package app.solrarix;

import app.defect.AppLogger;
import fsm.Action;
import fsm.Event;
import fsm.Guard;
import fsm.Guards;
import fsm.State;
import fsm.StateId;
import fsm.StateMachine;
import config.Constants;

/**
 * UI policy state machine with unmanaged, managed, EOD, passenger, regulating,
 * violation and approved states, driven by drive, movement, screen and call events.
 */
public class UiPolicy extends StateMachine {
    /**
     * One instance per state, created in the constructor before buildTransitions wires them
     * together.
     */
    private UnmanagedState unmanagedState;
    private ManagedState managedState;
    private EodState eodState;
    private PassengerState passengerState;
    private RegulatingState regulatingState;
    private ViolationState violationState;
    private ApprovedState approvedState;
    /**
     * Built in the constructor, which loads persisted timeouts; its max wait and timeout lengths
     * arm REGULATING and VIOLATION.
     */
    private PolicyConfig config;

    private DrivingPolicy host;

    UiPolicy(DrivingPolicy policy){
        super("UI", new AppLogger(Constants.LOG_TAG), policy);
        unmanagedState = new UnmanagedState();
        managedState = new ManagedState();
        eodState = new EodState();
        passengerState = new PassengerState();
        regulatingState = new RegulatingState();
        violationState = new ViolationState();
        approvedState = new ApprovedState();
        host = policy;

        // Must exist before buildTransitions, which reads its two lengths when arming the
        // timeouts.
        config = new PolicyConfig();

        // Guards and actions are field initializers, which Java runs before this constructor body
        // despite sitting below it, so they are set when buildTransitions reads them.
        buildTransitions();
    }

    /**
     * Lets EodInvokedEvent enter EOD only while the host reports isEodEnabled.
     */
    private Guard passengerGuard = new Guard(){
        public boolean check(Event ev, State state){
            DrivingPolicy host = UiPolicy.this.host;
            return host.isEodEnabled();
        }
    };

    // Guard that checks whether the backlight is on
    private Guard readyGuard = new Guard(){
        // Read when the event arrives; it picks MANAGED or REGULATING for DriveStart and for
        // MoveStart out of EOD, and blocks UnlockEvent while lit.
        public boolean check(Event ev, State state){
            DrivingPolicy host = UiPolicy.this.host;
            return host.isBacklightOn();
        }
    };

    /**
     * True when the host is not in a call; combined with readyGuard it sends DriveStart to
     * MANAGED, and its negation sends DriveStart to REGULATING.
     */
    private Guard lockedGuard = new Guard(){
        public boolean check(Event ev, State state){
            DrivingPolicy host = UiPolicy.this.host;
            return host.isNotInCall();
        }
    };

    /**
     * One of two alternatives that let PausedEvent call resumeNotify(true): passes while the host
     * reports a call active.
     */
    private Guard regulatingGuard = new Guard(){
        public boolean check(Event ev, State state){
            DrivingPolicy host = UiPolicy.this.host;
            return host.isCallActive();
        }
    };

    /**
     * The other PausedEvent alternative: passes when the host's isDndEnabled is true.
     */
    private Guard unregulatedGuard = new Guard(){
        public boolean check(Event ev, State state){
            DrivingPolicy host = UiPolicy.this.host;
            return host.isDndEnabled();
        }
    };

    /**
     * Runs on both DriveStartEvent branches, whether the session begins in MANAGED or REGULATING.
     */
    private Action startMonitorAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.startRegulation();
        }
    };

    /**
     * Runs on DriveStop from MANAGED, REGULATING and VIOLATION; DriveStop from EOD and PASSENGER
     * uses timeoutAction and wakeAction instead.
     */
    private Action stopMonitorAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.stopRegulation();
        }
    };

    /**
     * MoveStopEvent self-transition in MANAGED, REGULATING and VIOLATION; calls disableEod and
     * keeps the state.
     */
    private Action ringerResetAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.disableEod();
        }
    };

    /**
     * Counterpart on MoveStartEvent, calling enableEod in the same three states.
     */
    private Action screenOffAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.enableEod();
        }
    };

    /**
     * Wired only to RingerEnabledEvent in MANAGED, so the cast holds; another event type would
     * throw ClassCastException. Forwards the event's flag, false unless a caller set it after
     * construction.
     */
    private Action ringerEnabledAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            RingerEnabledEvent re = (RingerEnabledEvent)ev;
            host.setUserAlert(re.enabled);
        }
    };

    /**
     * Runs as EodInvokedEvent passes passengerGuard and MANAGED enters EOD.
     */
    private Action lockAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.onOverrideEvent();
        }
    };

    /**
     * Runs as PassengerInvokedEvent moves MANAGED into PASSENGER.
     */
    private Action unlockAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.onPassenger();
        }
    };

    /**
     * ScreenOnEvent self-transition in MANAGED.
     */
    private Action pauseAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.resetNotify();
        }
    };

    /**
     * ScreenOffEvent self-transition in MANAGED; ScreenOff in REGULATING or VIOLATION uses
     * endCallAction instead.
     */
    private Action emergencyAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.stopAlert();
        }
    };

    private Action regulateOffAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.resumeNotify(false);
        }
    };

    /**
     * Used by RegulateEvent in MANAGED and by every return to MANAGED from REGULATING (Regulate,
     * Lock, ScreenOff) and from VIOLATION (ScreenOff, Regulate).
     */
    private Action endCallAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.clearViolationTimer();
        }
    };

    /**
     * Runs as DeregulateEvent moves MANAGED into REGULATING.
     */
    private Action beginCallAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.scheduleViolationCheck();
        }
    };

    /**
     * Runs as RestrictedCallEvent moves MANAGED or REGULATING into VIOLATION.
     */
    private Action joinAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.onCallEnded();
        }
    };

    /**
     * Runs on PausedEvent in MANAGED only when regulatingGuard or unregulatedGuard passes.
     */
    private Action regulateOnAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.resumeNotify(true);
        }
    };

    /**
     * Runs on DriveStop out of EOD.
     */
    private Action timeoutAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.onForegroundNotice();
        }
    };

    /**
     * Both MoveStartEvent exits from EOD run it; only the target differs by backlight.
     */
    private Action relockAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.onEodAbused();
        }
    };

    /**
     * Runs on DriveStop out of PASSENGER.
     */
    private Action wakeAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.enableDnd();
        }
    };

    /**
     * Runs as REGULATING's timeout event moves it into VIOLATION.
     */
    private Action violationAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.checkViolation();
        }
    };

    /**
     * Runs each time VIOLATION's own timeout event arrives, keeping the state.
     */
    private Action approveAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.checkLimitCall();
        }
    };

    /**
     * Runs as EmergencyInitiatedEvent takes MANAGED back to UNMANAGED.
     */
    private Action exitAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = UiPolicy.this.host;
            host.onEmergency();
        }
    };

    /**
     * Like the other inner states, only binds this machine to a UiState id; all logic sits in the
     * transitions.
     */
    private class UnmanagedState extends State{
        UnmanagedState(){
            super(UiPolicy.this, UiState.UNMANAGED);
        }
    }

    // State identifiers of the UI policy
    private static class UiState extends StateId {
        static final UiState UNMANAGED = new UiState("UNMANAGED");
        static final UiState MANAGED = new UiState("MANAGED");
        static final UiState EOD = new UiState("EOD");
        static final UiState PASSENGER = new UiState("PASSENGER");
        static final UiState REGULATING = new UiState("REGULATING");
        static final UiState VIOLATION = new UiState("VIOLATION");
        static final UiState EMERGENCY = new UiState("EMERGENCY");
        static final UiState APPROVED = new UiState("APPROVED");
        UiState(String label) { super(label); }
    }

    class ManagedState extends State {
        ManagedState() {
            super(UiPolicy.this, UiState.MANAGED);
        }
    }

    private class EodState extends State {
        EodState(){
            super(UiPolicy.this, UiState.EOD);
        }
    }

    class PassengerState extends State{
        PassengerState(){
            super(UiPolicy.this, UiState.PASSENGER);
        }
    }

    private class RegulatingState extends State{
        RegulatingState(){
            super(UiPolicy.this, UiState.REGULATING);
        }
    }

    class ViolationState extends State {
        ViolationState() {
            super(UiPolicy.this, UiState.VIOLATION);
        }
    }

    // Entered while an approved action runs
    class ApprovedState extends State {
        public ApprovedState() {
            super(UiPolicy.this, UiState.APPROVED);
        }
    }

    private void buildTransitions() {
        // Build state transition matrix for UI policy enforcement
        // Configure timers for timeouts in regulated and violation states
        regulatingState.addTimeout(new UnlockingTimerEvent(), config.getMaxWaitMillis());
        // Both lengths are read from PolicyConfig as loaded at construction, 5000 for REGULATING
        // and 2000 for VIOLATION by default, and passed as longs; refreshTimeouts re-applies them
        // after a reload.
        violationState.addTimeout(new RelockTimerEvent(), config.getTimeoutMillis());

        unmanagedState.addActionGuardedTransition(new DriveStartEvent(), managedState, startMonitorAction, Guards.and(lockedGuard, readyGuard));
        unmanagedState.addActionGuardedTransition(new DriveStartEvent(), regulatingState, startMonitorAction, Guards.not(lockedGuard));

        managedState.addActionTransition(new DriveStopEvent(), unmanagedState, stopMonitorAction);
        // MoveStop and MoveStart keep MANAGED and only call disableEod or enableEod on the host.
        managedState.addActionTransition(new MoveStopEvent(), managedState, ringerResetAction);
        managedState.addActionTransition(new MoveStartEvent(), managedState, screenOffAction);
        managedState.addActionTransition(new RingerEnabledEvent(), managedState, ringerEnabledAction);
        managedState.addActionGuardedTransition(new EodInvokedEvent(), eodState, lockAction, passengerGuard);
        managedState.addActionTransition(new PassengerInvokedEvent(), passengerState, unlockAction);
        managedState.addActionTransition(new ScreenOnEvent(), managedState, pauseAction);
        managedState.addActionTransition(new ScreenOffEvent(), managedState, emergencyAction);
        // RestrictedCall skips REGULATING and enters VIOLATION directly from MANAGED.
        managedState.addActionTransition(new RestrictedCallEvent(), violationState, joinAction);
        managedState.addActionTransition(new EmergencyInitiatedEvent(), unmanagedState, exitAction);
        managedState.addActionTransition(new RegulateEvent(), managedState, endCallAction);
        managedState.addActionTransition(new DeregulateEvent(), regulatingState, beginCallAction);
        // UnlockEvent moves to REGULATING only with the backlight off; while lit no UnlockEvent
        // transition is registered that matches.
        managedState.addGuardedTransition(new UnlockEvent(), regulatingState, Guards.not(readyGuard));
        managedState.addActionGuardedTransition(new PausedEvent(), managedState, regulateOnAction, Guards.or(regulatingGuard, unregulatedGuard));
        managedState.addTransition(new ApprovedActionInvokedEvent(), approvedState);


        // APPROVED registers only this transition, so DriveStop and all other events have none
        // while an approved action runs.
        approvedState.addTransition(new ApprovedActionDoneEvent(), managedState);

        eodState.addActionTransition(new DriveStopEvent(), unmanagedState, timeoutAction);
        // EOD exits on MoveStartEvent by backlight: dark goes to REGULATING, lit back to MANAGED,
        // both running relockAction.
        eodState.addActionGuardedTransition(new MoveStartEvent(), regulatingState, relockAction, Guards.not(readyGuard));
        eodState.addActionGuardedTransition(new MoveStartEvent(), managedState, relockAction, readyGuard);

        // PASSENGER registers only DriveStop.
        passengerState.addActionTransition(new DriveStopEvent(), unmanagedState, wakeAction);

        regulatingState.addActionTransition(new RegulateEvent(), managedState, endCallAction);
        regulatingState.addActionTransition(new LockEvent(), managedState, endCallAction);
        regulatingState.addActionTransition(new ScreenOffEvent(), managedState, endCallAction);
        regulatingState.addActionTransition(new MoveStopEvent(), regulatingState, ringerResetAction);
        regulatingState.addActionTransition(new MoveStartEvent(), regulatingState, screenOffAction);
        // REGULATING's timeout event, armed in the first step of this method, leads here.
        regulatingState.addActionTransition(new UnlockingTimerEvent(), violationState, violationAction);
        regulatingState.addActionTransition(new DriveStopEvent(), unmanagedState, stopMonitorAction);
        regulatingState.addActionTransition(new RestrictedCallEvent(), violationState, joinAction);

        // Self-transition on VIOLATION's own timeout; the state is kept and checkLimitCall runs.
        violationState.addActionTransition(new RelockTimerEvent(), violationState, approveAction);
        violationState.addActionTransition(new ScreenOffEvent(), managedState, endCallAction);
        violationState.addActionTransition(new RegulateEvent(), managedState, endCallAction);
        violationState.addActionTransition(new MoveStopEvent(), violationState, ringerResetAction);
        violationState.addActionTransition(new MoveStartEvent(), violationState, screenOffAction);
        violationState.addActionTransition(new DriveStopEvent(), unmanagedState, stopMonitorAction);
    }

    protected void onFinished(){
        super.onFinished();
        logger.info(this, "UI policy FSM finished");
    }

    public StateId handleEvent(Event event){
        return super.handleEvent(event);
    }

    /**
     * The constructor sets no initial state; this call puts the machine in UNMANAGED.
     */
    void initialise(){
        super.setInitialState(unmanagedState);
        logger.info(this, "UI policy FSM initialised");
    }

    /**
     * The states got its timeout values as copied longs, so a reload of this config reaches them
     * only through refreshTimeouts.
     */
    PolicyConfig getConfig(){
        return config;
    }

    /**
     * Re-reads both lengths from config, for use after PolicyConfig.loadConfig so REGULATING and
     * VIOLATION take the new values.
     */
    void refreshTimeouts(){
        regulatingState.setTimeout(config.getMaxWaitMillis());
        violationState.setTimeout(config.getTimeoutMillis());
    }
}
