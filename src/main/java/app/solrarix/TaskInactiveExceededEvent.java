package app.solrarix;

import app.fsm.PolicyEvent;

class TaskInactiveExceededEvent extends PolicyEvent {
    /**
     * No payload; only the event name identifies it.
     */
    TaskInactiveExceededEvent()          { super("TaskInactiveExceeded");   }
}
