package anchor;

import app.task.TaskId;
import config.TaskIds;

/**
 * Ids of the rollover detector and of the task that takes drive measurements (the reporting task,
 * which turns each measurement into a drive event for the server).
 */
public final class AnchorPackages extends TaskId
{
    public static final TaskId ROLLOVER = new AnchorPackages("AGS_TASK_ROLLOVER");
    public static final TaskId MEASUREMENT = TaskIds.REPORTING;

    private AnchorPackages(String name)
    {
        super(name);
    }
}
