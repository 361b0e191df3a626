/*
 * Runs the callback under the lock on every read, then returns the counter's current value.
 */
package metrics;

public class GaugeMetric extends CounterMetric {

    private final Runnable callback;

    GaugeMetric(String name, Runnable callback)
    {
        super(name);
        this.callback = callback;
    }

    @Override
    public synchronized long getValue()
    {
        callback.run();
        return value;
    }
}
