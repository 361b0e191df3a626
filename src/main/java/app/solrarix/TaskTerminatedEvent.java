/*
 * FSM event named "TaskTerminated" with one package name, which is null when built without
 * arguments.
 */
package app.solrarix;

import fsm.Event;

class TaskTerminatedEvent extends Event {
    final String packageName;

    TaskTerminatedEvent()                    { super("TaskTerminated");         this.packageName = null;   }
    TaskTerminatedEvent(String pkg)         { super("TaskTerminated");         this.packageName = pkg;    }
}
