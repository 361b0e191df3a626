/*
 * FSM event named "TaskLaunchFailure" that carries no data.
 */
package app.solrarix;

import fsm.Event;

class TaskLaunchFailureEvent extends Event {
    TaskLaunchFailureEvent()             { super("TaskLaunchFailure");      }
}
