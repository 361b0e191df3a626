package fsm;

import app.defect.AppLogger;
import app.task.ManagedTask;
import app.task.TaskId;
import app.task.TaskTimer;
import app.timer.TimerScheduler;
import java.util.ArrayDeque;

/**
 * Runs states. An event takes the first matching transition of the current state: the action runs,
 * then the target becomes current. A state with a timeout keeps one timer pending while it is
 * current; the timer fires on the thread of the attached task, which hands it to onExpired.
 * Events that arrive while an event is being handled are handled after it, in order.
 */
public abstract class StateMachine {
    protected final AppLogger logger;
    private final String name;
    private final ArrayDeque<Event> deferred = new ArrayDeque<>();
    private ManagedTask host;
    private State current;
    private boolean handling;
    private TimeoutTimer timer;

    protected StateMachine(String name, AppLogger logger, ManagedTask host) {
        this.name = name;
        this.logger = logger;
        this.host = host;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The task whose thread runs the state timeouts.
     */
    public void attach(ManagedTask host) {
        this.host = host;
    }

    protected synchronized void setInitialState(State state) {
        cancelTimeout();
        this.current = state;
        arm(state);
    }

    /**
     * Returns the current state after the event, or null while the machine is not running.
     */
    public synchronized StateId handleEvent(Event event) {
        if (this.current == null) {
            this.logger.warn(this, this.name + ": " + event + " ignored, machine not running");
            return null;
        }
        if (this.handling) {
            this.deferred.add(event);
            return this.current.getId();
        }
        this.handling = true;
        try {
            process(event);
            while (!this.deferred.isEmpty() && this.current != null) {
                process(this.deferred.poll());
            }
        } finally {
            this.handling = false;
            this.deferred.clear();
        }
        return this.current == null ? null : this.current.getId();
    }

    /**
     * Handles the event after the one being handled now, or at once when there is none.
     */
    public void defer(Event event) {
        handleEvent(event);
    }

    public synchronized void terminate() {
        cancelTimeout();
        this.deferred.clear();
        this.current = null;
        onFinished();
    }

    protected void onFinished() {
    }

    private void process(Event event) {
        final State source = this.current;
        final State.Transition transition = source.find(event);
        if (transition == null) {
            this.logger.info(this, this.name + ": " + event + " not handled in " + source);
            return;
        }
        this.logger.info(this, this.name + ": " + source + " -> " + transition.target + " on " + event);
        if (transition.target != source) {
            cancelTimeout();
        }
        if (transition.action != null) {
            transition.action.run(event, source, transition.target);
        }
        if (this.current == source) {
            this.current = transition.target;
            if (this.timer == null) {
                arm(transition.target);
            }
        }
    }

    private void arm(State state) {
        if (state.getTimeoutEvent() != null && this.host != null) {
            this.timer = new TimeoutTimer(state.getTimeoutEvent(), this.host.getTaskId());
            TimerScheduler.getInstance().schedule(this.timer, state.getTimeout());
        }
    }

    private void cancelTimeout() {
        if (this.timer != null) {
            TimerScheduler.getInstance().remove(this.timer);
            this.timer = null;
        }
    }

    private class TimeoutTimer extends TaskTimer {
        private final Event event;

        TimeoutTimer(Event event, TaskId owner) {
            super(StateMachine.this.name + ".timeout", owner);
            this.event = event;
        }

        @Override
        public boolean onExpired() {
            synchronized (StateMachine.this) {
                if (StateMachine.this.timer == this) {
                    StateMachine.this.timer = null;
                    handleEvent(this.event);
                }
            }
            return true;
        }
    }
}
