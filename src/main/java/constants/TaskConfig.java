package constants;

import app.task.TaskId;

/**
 * Id of the About page's send-logs task.
 */
public final class TaskConfig extends TaskId
{
    public static final TaskId ABOUT_TASK = new TaskConfig("AGS_TASK_ABOUT");

    private TaskConfig(String name)
    {
        super(name);
    }
}
