package anchor;

import app.task.TaskId;

/**
 * Ids of the rollover detector and of the task that takes drive measurements.
 */
public final class AnchorPackages extends TaskId
{
    public static final TaskId ROLLOVER = new AnchorPackages("AGS_TASK_ROLLOVER");
    public static final TaskId MEASUREMENT = new AnchorPackages("AGS_TASK_MEASUREMENT");

    private AnchorPackages(String name)
    {
        super(name);
    }
}
