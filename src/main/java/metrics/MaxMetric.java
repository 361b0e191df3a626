/*
 * Keeps the largest sample recorded; because it starts at zero, samples at or below zero leave it
 * unchanged.
 */
package metrics;

public class MaxMetric extends Metric {

    MaxMetric(String name)
    {
        super(Metric.MAXIMUM, name);
        value = 0L;
    }

    public final synchronized void recordMax(long value)
    {
        if (value > this.value) {
            this.value = value;
        }
    }

}
