package app.common;

import app.task.TaskId;

/**
 * Ids of the sensor hub and the tasks it starts.
 */
public final class TaskSettings extends TaskId
{
    public static final TaskId SENSOR_KEY = new TaskSettings("ACO_TASK_SENSOR_HUB");
    public static final TaskId SENSOR_DATA = new TaskSettings("ACO_TASK_SENSOR_DATA");
    public static final TaskId SCAN = new TaskSettings("ACO_TASK_SCAN");
    public static final TaskId PAIRING = new TaskSettings("ACO_TASK_PAIRING");
    public static final TaskId CALIBRATION = new TaskSettings("ACO_TASK_CALIBRATION");
    public static final TaskId TILT_POLICY = new TaskSettings("ACO_TASK_TILT_POLICY");

    private TaskSettings(String name)
    {
        super(name);
    }
}
