/*
 * FSM event named "TaskLaunched" with an optional package name and task id; the no-argument form
 * sets null and -1.
 */
package app.solrarix;

import fsm.Event;

class TaskLaunchedEvent extends Event {
    final String packageName;
    final int taskId;

    TaskLaunchedEvent()                    { super("TaskLaunched");           this.packageName = null; this.taskId = -1; }
    TaskLaunchedEvent(String pkg, int id) { super("TaskLaunched");           this.packageName = pkg;  this.taskId = id;  }
}
