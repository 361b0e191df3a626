/*
 * FSM event named "TaskInvokeFailure" that carries no data.
 */
package app.solrarix;

import fsm.Event;

class TaskInvokeFailureEvent extends Event {
    TaskInvokeFailureEvent()             { super("TaskInvokeFailure");      }
}
