/*
 * Defines the task ids of the reporting, tracking, policy, zone, pause and connection tasks as
 * constants, each built from its AGS_TASK_ name. The private constructor limits the instances to
 * these nine, which are created when the class loads.
 */
package config;

import app.task.TaskId;

/**
 * Ids of the policy, reporting and zone tasks.
 */
public final class TaskIds extends TaskId
{
    public static final TaskId REPORTING = new TaskIds("AGS_TASK_REPORTING");
    public static final TaskId DRIVING_TRACKING = new TaskIds("AGS_TASK_DRIVING_TRACKING");
    public static final TaskId DRIVING_POLICY = new TaskIds("AGS_TASK_DRIVING_POLICY");
    public static final TaskId PICKUP_POLICY = new TaskIds("AGS_TASK_PICKUP_POLICY");
    public static final TaskId SENSOR_POLICY = new TaskIds("AGS_TASK_SENSOR_POLICY");
    public static final TaskId EXIT_ZONE = new TaskIds("AGS_TASK_EXIT_ZONE");
    public static final TaskId PAUSE_RESUME = new TaskIds("AGS_TASK_PAUSE_RESUME");
    public static final TaskId ZONE_MONITOR = new TaskIds("AGS_TASK_ZONE_MONITOR");
    public static final TaskId BSAFE_CONNECTION = new TaskIds("AGS_TASK_BSAFE_CONNECTION");

    private TaskIds(String name)
    {
        super(name);
    }
}
