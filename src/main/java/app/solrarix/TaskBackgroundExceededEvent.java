/*
 * FSM event named "TaskBackgroundExceeded" that carries no data.
 */
package app.solrarix;

import fsm.Event;

class TaskBackgroundExceededEvent extends Event {
    TaskBackgroundExceededEvent()        { super("TaskBackgroundExceeded"); }
}
