package app.calibration;

import acorn.core.AcornManager;
import app.common.TaskSettings;
import app.task.ManagedTask;

/**
 * Runs while the sensor hub has calibration enabled (MDTME).
 */
public class CalibrationTask extends ManagedTask {
    public CalibrationTask(AcornManager engine) {
        super(TaskSettings.CALIBRATION);
    }
}
