package sensor;

/**
 * Defines the callback interface used by schedules return the results of
 * a sensor read operation.
 */
public interface SampleListener {

    /**
     * Deliver <code>data</code> to this listener.  <code>offset</code> is
     * the offset within the sample set for this <code>data</code> and count is
     * the total number of data items in this sample set.
     */
    void onSensorData(SensorData data, int offset, int count);

}
