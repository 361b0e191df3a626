package app.solrarix;

import app.fsm.PolicyEvent;

class TaskBackgroundExceededEvent extends PolicyEvent {
    /**
     * No payload; only the event name identifies it.
     */
    TaskBackgroundExceededEvent()        { super("TaskBackgroundExceeded"); }
}
