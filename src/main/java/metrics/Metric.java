package metrics;

/**
 * Base class for all metric objects and the parent type returned from metric factory methods. The
 * only generic methods applicable to subclasses are {@link #getValue()}, {@link #getName()} and {@link #reset()}.
 *
 * @see MetricFactory
 * @see MetricCollection
 * @see AverageMetric
 * @see CounterMetric
 * @see MaxMetric
 * @see MinMetric
 */
public abstract class Metric {

    /**
     * Type id of {@code CounterMetric}.
     *
     * @see CounterMetric
     */
    public final static int COUNTER = 1;

    /**
     * Type id of {@code MinMetric}.
     *
     * @see MinMetric
     */
    public final static int MINIMUM = 2;

    /**
     * Type id of {@code MaxMetric}.
     *
     * @see MaxMetric
     */
    public final static int MAXIMUM = 3;

    /**
     * Type id of {@code AverageMetric}.
     *
     * @see AverageMetric
     */
    public final static int AVERAGE = 4;

    /**
     * Returns the string name used in reports for a particular metric type.
     * Subclasses of the {@code Metric} call have different psuedo-type values - this method
     * converts that value to a pre-defined string name.
     *
     * @return The report name associated with this metric type or {@code "nul"}
     */
    public final String getTypeName()
    {
        // Converts a type id to the short string written as "typ" in reports and analytics events.
        switch (type) {
        case COUNTER:
            return "cnt";

        case MINIMUM:
            return "min";

        case MAXIMUM:
            return "max";
        case AVERAGE:
            return "avg";
        }
        // This should never happen but anyway...
        return "nul";
    }

    /**
     * Returns the symbolic name of this metric. The returned name was provided
     * to the {@code MetricFactory} get-or-create methods to obtain the metric. Internally the
     * name is used as a key by the {@code MetricCollection} object to track the available metrics.
     *
     * @return String containing the metric name.
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Resets the value of a counter metric to an initial state. For most metric types, this is zero.
     * In the case of {@code MinMetric}, the initial state is {@code Long.MAX_VALUE}.
     */
    public synchronized void reset()
    {
        // A reset returns the value to its starting state. MinMetric overrides this, so callers
        // should not assume a reset value is zero.
        value = 0L;
    }

    /**
     * Returns the current value of a counter metric.
     *
     * @return 64-bit value of metric.
     */
    public synchronized long getValue() {
        return value;
    }

    Metric(int type, String name)
    {
        this.type = type;
        this.name = name;
    }

    /**
     * Package-private so that subclasses can update it inside their own synchronized methods.
     */
    long value;
    private int type;
    private String name;

    /**
     * Used by MetricCollection to match lookups by name together with type.
     */
    final int getType() {
        return type;
    }
}
