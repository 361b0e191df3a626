/*
 * FSM event named "TaskInvoked" carrying a package name and an action string, both null in the
 * no-argument form.
 */
package app.solrarix;

import fsm.Event;

class TaskInvokedEvent extends Event {
    final String packageName;
    final String action;

    TaskInvokedEvent()                    { super("TaskInvoked");            this.packageName = null; this.action = null;        }
    TaskInvokedEvent(String pkg, String act) { super("TaskInvoked");          this.packageName = pkg;  this.action = act;         }
}
