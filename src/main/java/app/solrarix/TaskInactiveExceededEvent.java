/*
 * FSM event named "TaskInactiveExceeded" that carries no data.
 */
package app.solrarix;

import fsm.Event;

class TaskInactiveExceededEvent extends Event {
    TaskInactiveExceededEvent()          { super("TaskInactiveExceeded");   }
}
