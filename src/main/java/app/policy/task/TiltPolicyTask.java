package app.policy.task;

import app.common.TaskSettings;
import app.task.ManagedTask;

/**
 * The tilt policy task that the sensor hub runs with the sensors.
 */
public class TiltPolicyTask extends ManagedTask {
    public TiltPolicyTask() {
        super(TaskSettings.TILT_POLICY);
    }
}
