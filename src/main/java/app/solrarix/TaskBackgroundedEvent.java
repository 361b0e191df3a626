/*
 * FSM event named "TaskBackgrounded"; its only constructor leaves the package name null and the
 * task id -1.
 */
package app.solrarix;

import fsm.Event;

class TaskBackgroundedEvent extends Event {
    final String packageName;
    final int taskId;

    TaskBackgroundedEvent()                    { super("TaskBackgrounded");         this.packageName = null; this.taskId = -1; }
}
