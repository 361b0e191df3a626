/*
 * Runs the phone-call policy as a five-state machine (idle, dialling, alerting, ringing,
 * connected) on the fsm library's StateMachine. The constructor builds every transition once
 * through buildTransitions; each carries an Action that updates the shared CallState and calls
 * back into the owning DrivingPolicy (handleDial, handleAnswer, handleHangup, startViolation,
 * stopViolation, scheduleLimitCall). Guards pick between twin transitions on one event:
 * platformGuard tests Platform.isAvailable() for outgoing calls, enabledGuard tests
 * CallState.isEnabled() for disconnects. initialise() sets IDLE as the starting state.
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
import app.config.Constants;
import app.platform.Platform;

/** Phone-call policy FSM. */
public class SolraRix extends StateMachine {
    private IdleState idleState;
    private DiallingState diallingState;
    private AlertingState alertingState;
    private RingingState ringingState;
    private ConnectedState connectedState;
    private Guard enabledGuard;
    private Guard platformGuard;
    private Action calloutAction;
    private Action calloutAlertingAction;
    private Action incomingAction;
    private Action invokedAction;
    private Action calloutAnsweredAction;
    private Action answeredAction;
    private Action noCallAction;
    private Action disconnectAction;
    private Action completeAction;
    /**
     * Shared by every action and enabledGuard; it is created near the end of the constructor, just
     * before buildTransitions.
     */
    private CallState callState;
    private DrivingPolicy host; // back-ref to the owning driving policy

    SolraRix(DrivingPolicy host) {
        super("CALL", new AppLogger(Constants.LOG_CALL), host);
        this.idleState          = new IdleState();
        this.diallingState      = new DiallingState();
        this.alertingState      = new AlertingState();
        this.ringingState       = new RingingState();
        this.connectedState     = new ConnectedState();
        // Reads callState only when check runs, which lets the guard be built before callState is
        // assigned later in the constructor.
        this.enabledGuard       = new Guard() {
            @Override
            public boolean check(Event event, State current) {
                return callState.isEnabled();
            }
        };
        this.platformGuard = new Guard() {
            @Override
            public boolean check(Event event, State current) {
                return Platform.isAvailable();
            }
        };
        // setNumber runs only when the call is not enabled, so a number stored by the invoked path
        // is kept. Example: invoked with "A", then initiated with "B", leaves number "A" and
        // remoteNumber "B". The event is cast to CallInitiatedEvent, so this action must only be
        // attached to that event.
        this.calloutAction  = new Action() {
            @Override
            public void run(Event event, State source, State target) {
                if(!callState.isEnabled())
                    callState.setNumber(((CallInitiatedEvent)event).number);
                callState.setCall(CallState.CallType.CALLOUT, ((CallInitiatedEvent)event).number);
                hostOf(SolraRix.this).handleDial(((CallInitiatedEvent)event).duration);
            }
        };
        // Used when the platform is not available and the machine goes straight to CONNECTED: it
        // reports dial and answer back to back with the same duration, then asks the host to
        // schedule the call limit if callState is backgrounded.
        this.calloutAlertingAction  = new Action() {
            @Override
            public void run(Event event, State source, State target) {
                if(!callState.isEnabled())
                    callState.setNumber(((CallInitiatedEvent)event).number);
                callState.setCall(CallState.CallType.CALLOUT, ((CallInitiatedEvent)event).number);
                hostOf(SolraRix.this).handleDial(((CallInitiatedEvent)event).duration);
                hostOf(SolraRix.this).handleAnswer(((CallInitiatedEvent)event).duration);
                if(callState.isBackgrounded())
                    hostOf(SolraRix.this).scheduleLimitCall();
            }
        };
        // Records an incoming call with the presented number as remoteNumber; number is left as it
        // was.
        this.incomingAction = new Action() {
            @Override
            public void run(Event event, State source, State target) {
                callState.setCall(CallState.CallType.CALLIN, ((CallPresentedEvent)event).number);
                hostOf(SolraRix.this).handleRinging(((CallPresentedEvent)event).duration);
            }
        };
        // Storing the number and setting enabled has later effects: calloutAction then keeps this
        // number, and a disconnect in ALERTING or CONNECTED takes the disconnectAction branch,
        // which calls stopViolation.
        this.invokedAction = new Action() {
            @Override
            public void run(Event event, State source, State target) {
                callState.setNumber(((CallInvokedEvent)event).number);
                callState.setEnabled(true);
                hostOf(SolraRix.this).startViolation(((CallInvokedEvent)event).number);
            }
        };
        // Handles an answer in DIALLING with no CallInitiatedEvent first: remoteNumber is taken
        // from the number the invoked step stored, and answerDelay is reported as both the dial
        // and the answer time.
        this.calloutAnsweredAction = new Action() {
            @Override
            public void run(Event event, State source, State target) {
                String number = callState.getNumber();
                callState.setCall(CallState.CallType.CALLOUT, number);
                hostOf(SolraRix.this).handleDial(((CallAnsweredEvent)event).answerDelay);
                hostOf(SolraRix.this).handleAnswer(((CallAnsweredEvent)event).answerDelay);
                if(callState.isBackgrounded())
                    hostOf(SolraRix.this).scheduleLimitCall();
            }
        };
        this.answeredAction = new Action() {
            @Override
            public void run(Event event, State source, State target) {
                hostOf(SolraRix.this).handleAnswer(((CallAnsweredEvent)event).answerDelay);
                if(callState.isBackgrounded())
                    hostOf(SolraRix.this).scheduleLimitCall();
            }
        };
        // Clears the call and reports the hangup, but leaves enabled and the violation untouched.
        this.noCallAction  = new Action() {
            @Override
            public void run(Event event, State source, State target) {
                callState.setCall(CallState.CallType.NOCALL,"");
                hostOf(SolraRix.this).handleHangup(((CallDisconnectedEvent)event).disconnectDelay);
            }
        };
        // Like noCallAction, but also clears enabled first and then calls stopViolation after the
        // hangup.
        this.disconnectAction  = new Action() {
            @Override
            public void run(Event event, State source, State target) {
                callState.setEnabled(false);
                callState.setCall(CallState.CallType.NOCALL,"");
                hostOf(SolraRix.this).handleHangup(((CallDisconnectedEvent)event).disconnectDelay);
                hostOf(SolraRix.this).stopViolation();
            }
        };
        // Ends the enabled phase and the violation without touching call type or numbers; in
        // ALERTING and CONNECTED it is a self-transition, so the call stays up and a later
        // disconnect takes the not-enabled branch.
        this.completeAction  = new Action() {
            @Override
            public void run(Event event, State source, State target) {
                callState.setEnabled(false);
                hostOf(SolraRix.this).stopViolation();
            }
        };
        this.host = host; // stash for action callbacks
        this.callState      = new CallState();
        this.buildTransitions();
    }

    /**
     * Static accessor the actions use to reach host; it reads the field when an action runs, after
     * the constructor has assigned it.
     */
    static DrivingPolicy hostOf(SolraRix cp) { return cp.host; }

    /**
     * Each guarded pair on one event pairs a guard with Guards.not of that same guard, splitting
     * the event between two targets by the guard's current value.
     */
    private void buildTransitions() {

        // IDLE → ALERTING/CONNECTED routes by platform state
        this.idleState.addActionGuardedTransition(new CallInitiatedEvent(), this.alertingState, this.calloutAction, this.platformGuard);
        this.idleState.addActionGuardedTransition(new CallInitiatedEvent(), this.connectedState, this.calloutAlertingAction, Guards.not(this.platformGuard));
        // Incoming calls skip DIALLING and ALERTING and go straight to RINGING.
        this.idleState.addActionTransition(new CallPresentedEvent(), this.ringingState, this.incomingAction);
        this.idleState.addActionTransition(new CallInvokedEvent(), this.diallingState, this.invokedAction);

        // Abort and completion both return to IDLE through completeAction, which clears enabled
        // but does not change call type.
        this.diallingState.addActionTransition(new CallAbortedEvent(), this.idleState, this.completeAction);
        this.diallingState.addActionTransition(new CallCompletedEvent(), this.idleState, this.completeAction);
        // DIALLING → ALERTING/CONNECTED routes by platform state
        this.diallingState.addActionGuardedTransition(new CallInitiatedEvent(), this.alertingState, this.calloutAction, this.platformGuard);
        this.diallingState.addActionGuardedTransition(new CallInitiatedEvent(), this.connectedState, this.calloutAlertingAction, Guards.not(this.platformGuard));
        // An answer can arrive in DIALLING with no CallInitiatedEvent first; calloutAnsweredAction
        // then fills in the call from the stored number.
        this.diallingState.addActionTransition(new CallAnsweredEvent(), this.connectedState, this.calloutAnsweredAction);

        this.alertingState.addActionTransition(new CallCompletedEvent(), this.alertingState, this.completeAction);
        this.alertingState.addActionTransition(new CallAnsweredEvent(), this.connectedState, this.answeredAction);
        // Not enabled runs noCallAction only; enabled runs disconnectAction, which also clears
        // enabled and stops the violation.
        this.alertingState.addActionGuardedTransition(new CallDisconnectedEvent(), this.idleState, this.noCallAction, Guards.not(this.enabledGuard));
        this.alertingState.addActionGuardedTransition(new CallDisconnectedEvent(), this.idleState, this.disconnectAction, this.enabledGuard);

        this.ringingState.addActionTransition(new CallAnsweredEvent(), this.connectedState, this.answeredAction);
        // No guard here: nothing on the incoming path sets enabled, so only noCallAction is
        // registered.
        this.ringingState.addActionTransition(new CallDisconnectedEvent(), this.idleState, this.noCallAction);

        this.connectedState.addActionTransition(new CallCompletedEvent(), this.connectedState, this.completeAction);
        this.connectedState.addActionGuardedTransition(new CallDisconnectedEvent(), this.idleState, this.noCallAction, Guards.not(this.enabledGuard));
        this.connectedState.addActionGuardedTransition(new CallDisconnectedEvent(), this.idleState, this.disconnectAction, this.enabledGuard);
    }

    @Override
    protected void onFinished() {
        // The parent's onFinished runs before this class logs the finish.
        super.onFinished();
        logger.info(this, "CALL policy FSM finished");
    }
    @Override
    public StateId handleEvent(Event event) {
        return super.handleEvent(event);
    }

    /**
     * The constructor builds transitions but does not choose a starting state; this method sets
     * IDLE.
     */
    void initialise() {
        super.setInitialState(idleState);
        logger.info(this, "CALL policy FSM initialised");
    }

    // inner states — hold no data; all mutable data on CallState
    private class IdleState extends State {
        IdleState() { super(SolraRix.this, CallStateKind.IDLE); }
    }
    private class ConnectedState extends State {
        ConnectedState() { super(SolraRix.this, CallStateKind.CONNECTED); }
    }
    private class RingingState extends State {
        RingingState() { super(SolraRix.this, CallStateKind.RINGING); }
    }
    private class AlertingState extends State {
        AlertingState() { super(SolraRix.this, CallStateKind.ALERTING); }
    }
    private class DiallingState extends State {
        DiallingState() { super(SolraRix.this, CallStateKind.DIALLING); }
    }

    /**
     * Named ids for the five states; each inner State class passes one of them to its super
     * constructor.
     */
    private static class CallStateKind extends StateId {
        static final CallStateKind IDLE = new CallStateKind("IDLE");
        static final CallStateKind DIALLING = new CallStateKind("DIALLING");
        static final CallStateKind ALERTING = new CallStateKind("ALERTING");
        static final CallStateKind RINGING = new CallStateKind("RINGING");
        static final CallStateKind CONNECTED = new CallStateKind("CONNECTED");
        CallStateKind(String n) { super(n); }
    }

    /**
     * Returns the live CallState, not a copy, so writes through it change what the guards and
     * actions see.
     */
    CallState getCallState() {
        return callState;
    }
}
