package sensor;

/**
 * Interface to the results of a sensor read operation.
 */
public interface SensorData {

    /**
     * Returns the schedule which acquired the data
     */
    Schedule getSchedule();

    /**
     * Returns <code>true</code> if this data is valid, <code>flase</code>
     * otherwise.
     */
    boolean isValid();

}
