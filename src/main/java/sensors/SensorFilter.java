package sensors;

/**
 * This is the interface implemented by the sensor filter classes.
 */
interface SensorFilter {
    /**
     * Sets the motion sensor sampling rate.
     * @param sampleRate The sampling rate in Hz.
     */
    void setSamplingRate(int sampleRate);

    /**
     * Start the filter operations.
     * @param listener The listener for the filtered samples.
     */
    void start(SensorDataSink listener);

    /**
     * Stop the filter operations.
     */
    void stop();
}
