/*
 * Carries one sensor reading to its listener: all fields are fixed at construction, and execute
 * later hands the data, offset and sample size to onSensorData on whichever task runs it, which
 * SensorThread sends to the schedule's handler.
 */
package sensor;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.task.Task;

public class SampleTask extends Task {

    final AppLogger logger = new AppLogger(Subsystem.SENSOR);

    /**
     * Listener
     */
    final SampleListener listener;

    /**
     * Data
     */
    final SensorData data;

    /**
     * Offset
     */
    final int offset;

    /**
     * Sample size
     */
    final int sampleSize;

    public SampleTask(String name, SampleListener listener, SensorData data,
                      int offset, int sampleSize) {
        super(name);
        this.listener = listener;
        this.data = data;
        this.offset = offset;
        this.sampleSize = sampleSize;
    }

    @Override
    public void execute(Object obj) {
        // The argument is ignored; offset is this sample's position in its set and sampleSize is
        // the set's total count.
        listener.onSensorData(data, offset, sampleSize);
    }
}
