package app.common;

import app.task.ManagedTask;

/**
 * The scan task that the sensor hub runs with the sensors.
 */
public class ScanTask extends ManagedTask {
    public ScanTask() {
        super(TaskSettings.SCAN);
    }
}
