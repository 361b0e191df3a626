package app.solrarix;

import app.fsm.PolicyEvent;

class TaskInvokeFailureEvent extends PolicyEvent {
    /**
     * No payload; only the event name identifies it.
     */
    TaskInvokeFailureEvent()             { super("TaskInvokeFailure");      }
}
