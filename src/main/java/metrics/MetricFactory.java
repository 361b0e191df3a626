package metrics;

/**
 * The {@code MetricFactory} interface represents a producer of different
 * metric types. For each metric type, a get-or-create call is defined that creates a new
 * metric or returns an existing matching metric if there is one. The type of the metric is
 * defined by the get-or-create call used.
 *
 * @see Metric
 * @see AverageMetric
 * @see CounterMetric
 * @see MaxMetric
 * @see MinMetric
 */
public interface MetricFactory {

    /**
     * Get an existing matching counter metric or create a new gauge metric whose callback
     * runs each time its value is read.
     *
     * @return CounterMetric reference wrapping the gauge value
     */
    CounterMetric getGauge(String name, Runnable callback);

    /**
     * Get an existing matching average metric or create a new one if none exist or match the name
     * passed in.
     * <p>
     * Internally, the value is maintained as a total of all samples added and the
     * number of samples. When the value is fetched, an integer divide of the total by count is
     * performed.
     *</p>
     *
     * @param name Name of the metric
     * @return AverageMetric object reference
     * @see AverageMetric
     */
    AverageMetric getAverage(String name);

    /**
     * <p>Get an existing matching maximum metric or create a new one if none exist or match the name
     * passed in.
     * Stores a maximum value of all samples taken.</p>
     *
     * @param name Name of the metric
     * @return MaxMetric object reference
     * @see MaxMetric
     */
    MaxMetric getMax(String name);

    /**
     * <p>Get an existing matching counter metric or create a new one if none exist or match the name
     * passed in.</p>
     *
     * @param name Name of the metric
     * @return CounterMetric object reference
     * @see CounterMetric
     */
    CounterMetric getCounter(String name);

    /**
     * <p>Get an existing matching minimum metric or create a new one if none exist or match the name
     * passed in.
     * Stores a minimum value of all samples taken.</p>
     *
     * @param name Name of the metric
     * @return MinMetric object reference
     * @see MinMetric
     */
    MinMetric getMin(String name);
}
