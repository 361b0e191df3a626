/*
 * Accumulates a running total that starts at zero; increment adds one through the synchronized
 * add.
 */
package metrics;

public class CounterMetric extends Metric {

    CounterMetric(String name)
    {
        super(Metric.COUNTER, name);
        value = 0L;
    }

    public final void increment()
    {
        add(1);
    }

    public final synchronized void add(long amount)
    {
        value += amount;
    }

}
