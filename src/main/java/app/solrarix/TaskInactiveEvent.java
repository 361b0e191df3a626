package app.solrarix;

import app.fsm.PolicyEvent;

class TaskInactiveEvent extends PolicyEvent {
    final String packageName;
    final int taskId;

    /**
     * This is the only constructor, so the package is always null and the id always -1.
     */
    TaskInactiveEvent()                    { super("TaskInactive");             this.packageName = null; this.taskId = -1; }
}
