package app.solrarix;

import app.fsm.PolicyEvent;

class TaskLaunchFailureEvent extends PolicyEvent {
    /**
     * No payload; only the event name identifies it.
     */
    TaskLaunchFailureEvent()             { super("TaskLaunchFailure");      }
}
