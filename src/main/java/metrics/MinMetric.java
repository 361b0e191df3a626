/*
 * Keeps the smallest sample recorded, starting at Long.MAX_VALUE and resetting to it, so any
 * smaller first sample replaces it.
 */
package metrics;

public class MinMetric extends Metric {

    MinMetric(String name)
    {
        super(Metric.MINIMUM, name);
        value = Long.MAX_VALUE;
    }

    @Override
    public synchronized void reset()
    {
        value = Long.MAX_VALUE;
    }

    public final synchronized void recordMin(long value)
    {
        if (value < this.value) {
            this.value = value;
        }
    }

}
