package app.solrarix;

import app.fsm.PolicyEvent;

class TaskTerminatedEvent extends PolicyEvent {
    final String packageName;

    /**
     * The default constructor leaves the package null.
     */
    TaskTerminatedEvent()                    { super("TaskTerminated");         this.packageName = null;   }
    TaskTerminatedEvent(String pkg)         { super("TaskTerminated");         this.packageName = pkg;    }
}
