package app.config;

import app.task.TaskId;
import config.TaskIds;

/**
 * Ids of the driving policy task and of the task that reports its events.
 */
public final class EventChannel extends TaskId
{
    public static final TaskId POLICY = new EventChannel("AGS_TASK_POLICY");
    public static final TaskId EVENTS = TaskIds.REPORTING;

    private EventChannel(String name)
    {
        super(name);
    }
}
