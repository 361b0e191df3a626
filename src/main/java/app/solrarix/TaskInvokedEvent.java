package app.solrarix;

import app.fsm.PolicyEvent;

class TaskInvokedEvent extends PolicyEvent {
    final String packageName;
    final String action;

    /**
     * The default constructor leaves both package and action null.
     */
    TaskInvokedEvent()                    { super("TaskInvoked");            this.packageName = null; this.action = null;        }
    TaskInvokedEvent(String pkg, String act) { super("TaskInvoked");          this.packageName = pkg;  this.action = act;         }
}
