/*
 * Tracks one task through IDLE, LAUNCHING, RUNNING, ACTIVE, INACTIVE and BACKGROUND, starting in
 * IDLE once initialise runs. A TaskInvokedEvent leaves IDLE and asks the DrivingPolicy host to
 * show the approved action; launch, active, inactive and background events then walk the states
 * forward. LAUNCHING, RUNNING, INACTIVE and BACKGROUND each register a timeout event whose
 * transition leads back to IDLE, as does termination. On the way back the host's resumeDriving
 * runs, or finishApprovedAction when BACKGROUND ends with the backlight on; a lit INACTIVE timeout
 * runs no action.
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
 * Policy state machine for tasks, tracking launch, running, activity and
 * backgrounding, with timeouts for the launching, running, inactive and background states.
 */
public class TaskPolicy extends StateMachine {
    private TimerConfig timers;
    private IdleState idleState = new IdleState();
    private LaunchingState launchingState = new LaunchingState();
    private RunningState runningState = new RunningState();
    private ActiveState activeState = new ActiveState();
    private InactiveState inactiveState = new InactiveState();
    private BackgroundState backgroundState = new BackgroundState();

    /**
     * Same DrivingPolicy handed to the superclass; every guard and action reaches it through
     * TaskPolicy.this.
     */
    private DrivingPolicy host;

    // Guard that checks whether the backlight is on
    private Guard readyGuard = new Guard(){
        // Checked when the event arrives, so each paired transition below picks its action from
        // the backlight at that moment.
        public boolean check(Event ev, State state){
            DrivingPolicy host = TaskPolicy.this.host;
            return host.isBacklightOn();
        }
    };

    /**
     * Wired only to IDLE to LAUNCHING on TaskInvokedEvent, so the cast holds; any other event type
     * would throw ClassCastException.
     */
    private Action onCallAction = new Action(){
        public void run(Event ev, State source, State target){
            DrivingPolicy host = TaskPolicy.this.host;
            TaskInvokedEvent ti = (TaskInvokedEvent)ev;
            host.showApprovedAction(ti.packageName);
        }
    };

    // Action used when the task fails or terminates
    private Action resetAction = new Action(){
        // Used on seven transitions into IDLE: invoke and launch failure, termination from ACTIVE
        // or INACTIVE, and the dark branches of the INACTIVE and BACKGROUND timeouts and
        // BACKGROUND termination.
        public void run(Event ev, State source, State target){
            DrivingPolicy host = TaskPolicy.this.host;
            host.resumeDriving();
        }
    };

    // Action used when the task ends while the backlight is on
    private Action finishAction = new Action(){
        // Reached only from BACKGROUND, on its timeout or on termination, and only while
        // readyGuard passes.
        public void run(Event ev, State source, State target){
            DrivingPolicy host = TaskPolicy.this.host;
            host.finishApprovedAction();
        }
    };

    /**
     * Initialize the task policy with parent device policy and configure state transitions.
     */
    TaskPolicy(DrivingPolicy policy){
        super("TASK", new AppLogger(Constants.LOG_TAG), policy);
        host = policy;

        // Must exist before buildTransitions reads its lengths.
        timers = new TimerConfig();

        // The state, guard and action fields it uses are field initializers, which Java runs right
        // after the super call, so they are already set.
        buildTransitions();
    }

    /**
     * Like the other inner states, only binds this machine to a TaskState id; all logic sits in
     * the transitions.
     */
    private class LaunchingState extends State {
        LaunchingState(){
            super(TaskPolicy.this, TaskState.LAUNCHING);
        }
    }

    private class RunningState extends State {
        RunningState(){
            super(TaskPolicy.this, TaskState.RUNNING);
        }
    }

    private class InactiveState extends State {
        InactiveState(){
            super(TaskPolicy.this, TaskState.INACTIVE);
        }
    }

    private class BackgroundState extends State {
        BackgroundState(){
            super(TaskPolicy.this, TaskState.BACKGROUND);
        }
    }

    private class IdleState extends State {
        IdleState(){
            super(TaskPolicy.this, TaskState.IDLE);
        }
    }

    private class ActiveState extends State {
        ActiveState(){
            super(TaskPolicy.this, TaskState.ACTIVE);
        }
    }

    private static class TaskState extends StateId {
        static final TaskState IDLE = new TaskState("IDLE");
        static final TaskState LAUNCHING = new TaskState("LAUNCHING");
        static final TaskState RUNNING = new TaskState("RUNNING");
        static final TaskState ACTIVE = new TaskState("ACTIVE");
        static final TaskState INACTIVE = new TaskState("INACTIVE");
        static final TaskState BACKGROUND = new TaskState("BACKGROUND");
        TaskState(String label) { super(label); }
    }

    private void buildTransitions() {
        // Build state transition matrix with timeout handling
        // Add timers for various state durations to detect complex
        // scenarios such as task has not started
        launchingState.addTimeout(new TaskInvokeFailureEvent(), timers.getMediumTimeout());
        // RUNNING gets the long length, 4000, to see TaskActiveEvent; INACTIVE and BACKGROUND get
        // the short 1000.
        runningState.addTimeout(new TaskLaunchFailureEvent(), timers.getLongTimeout());
        inactiveState.addTimeout(new TaskInactiveExceededEvent(), timers.getShortTimeout());
        backgroundState.addTimeout(new TaskBackgroundExceededEvent(), timers.getShortTimeout());

        idleState.addActionTransition(new TaskInvokedEvent(), launchingState, onCallAction);

        launchingState.addActionTransition(new TaskInvokeFailureEvent(), idleState, resetAction);
        launchingState.addTransition(new TaskLaunchedEvent(), runningState);

        runningState.addActionTransition(new TaskLaunchFailureEvent(), idleState, resetAction);
        runningState.addTransition(new TaskActiveEvent(), activeState);

        activeState.addTransition(new TaskInactiveEvent(), inactiveState);
        activeState.addActionTransition(new TaskTerminatedEvent(), idleState, resetAction);

        // Same event, split by backlight: dark runs resetAction, lit returns to IDLE with no
        // action.
        inactiveState.addActionGuardedTransition(new TaskInactiveExceededEvent(), idleState, resetAction, Guards.not(readyGuard));
        inactiveState.addActionGuardedTransition(new TaskInactiveExceededEvent(), idleState, null, readyGuard);
        // BACKGROUND is reachable only from INACTIVE, not directly from ACTIVE.
        inactiveState.addTransition(new TaskBackgroundedEvent(), backgroundState);
        inactiveState.addActionTransition(new TaskTerminatedEvent(), idleState, resetAction);

        // Same split as INACTIVE, except the lit case calls finishApprovedAction instead of
        // nothing.
        backgroundState.addActionGuardedTransition(new TaskBackgroundExceededEvent(), idleState, resetAction, Guards.not(readyGuard));
        backgroundState.addActionGuardedTransition(new TaskBackgroundExceededEvent(), idleState, finishAction, readyGuard);
        backgroundState.addTransition(new TaskActiveEvent(), activeState);
        backgroundState.addTransition(new TaskInactiveEvent(), inactiveState);
        // Termination here splits by backlight like the timeout; from ACTIVE or INACTIVE it always
        // runs resetAction.
        backgroundState.addActionGuardedTransition(new TaskTerminatedEvent(), idleState, resetAction, Guards.not(readyGuard));
        backgroundState.addActionGuardedTransition(new TaskTerminatedEvent(), idleState, finishAction, readyGuard);
    }

    protected void onFinished(){
        super.onFinished();
        logger.info(this, "TASK policy FSM finished");
    }

    public StateId handleEvent(Event event){
        return super.handleEvent(event);
    }

    /**
     * The constructor sets no initial state; this call puts the machine in IDLE.
     */
    void initialise(){
        super.setInitialState(idleState);
        logger.info(this, "TASK policy FSM initialised");
    }
}
