package events;

import app.task.TaskEvent;

/**
 * Runs events that have no target task, on the calling thread.
 */
public final class EventRouter {
    private EventRouter() {
    }

    public static void dispatch(TaskEvent event) {
        event.run();
    }
}
