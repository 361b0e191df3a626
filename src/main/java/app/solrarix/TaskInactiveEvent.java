/*
 * FSM event named "TaskInactive"; its only constructor leaves the package name null and the task
 * id -1.
 */
package app.solrarix;

import fsm.Event;

class TaskInactiveEvent extends Event {
    final String packageName;
    final int taskId;

    TaskInactiveEvent()                    { super("TaskInactive");             this.packageName = null; this.taskId = -1; }
}
