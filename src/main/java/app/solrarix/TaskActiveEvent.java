/*
 * FSM event named "TaskActive" with an optional package name and task id; the no-argument form
 * sets null and -1.
 */
package app.solrarix;

import fsm.Event;

class TaskActiveEvent extends Event {
    final String packageName;
    final int taskId;

    TaskActiveEvent()                    { super("TaskActive");             this.packageName = null; this.taskId = -1; }
    TaskActiveEvent(String pkg, int id) { super("TaskActive");             this.packageName = pkg;  this.taskId = id;  }
}
