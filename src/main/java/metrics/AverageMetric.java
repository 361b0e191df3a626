/*
 * Keeps a running sum and sample count, and reports their integer mean, or zero when no samples
 * have been added.
 */
package metrics;

public class AverageMetric extends Metric {

    private long total = 0;
    private long count = 0;

    AverageMetric(String name)
    {
        super(Metric.AVERAGE, name);
        value = 0L;
    }

    @Override
    public final synchronized long getValue() {
        if (count > 0) {
            // Integer division truncates, so samples 3 and 4 give 7 / 2 = 3.
            return total / count;
        }
        return 0;
    }

    @Override
    public final synchronized void reset()
    {
        count = total = 0;
        super.reset();
    }

    public final synchronized void addSample(long value)
    {
        total += value;
        count++;
    }

}
