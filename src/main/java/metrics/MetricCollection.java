package metrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A metric lookup matches on name and type id. The same name can therefore exist once per type,
 * and each one appears under that name in reports.
 */
public class MetricCollection implements MetricFactory {
/*
 * This class represents collections of metrics. Each collection contains a name
 * and the list of metrics registered under it.
 *
 */

    // List of metrics for this collection
    private final List metrics = new ArrayList();

    // Private name for this collection - used in reports
    // and to assure we can have only one version of a
    // given metric collection in the system
    private final String name;

    MetricCollection(String name)
    {
        this.name = name;
    }

    /* (non-Javadoc)
     * @see metrics.MetricFactory#getGauge(java.lang.String, java.lang.Runnable)
     */
    @Override
    public synchronized CounterMetric getGauge(String metricName, Runnable callback)
    {
        // Matches any existing COUNTER with this name, including a plain counter. In that case the
        // callback passed here is not used.
        for (Iterator it = metrics.iterator(); it.hasNext(); ) {
            Metric metric = (Metric)it.next();
            if (metric.getName().equals(metricName) && metric.getType() == Metric.COUNTER) {
                return (CounterMetric)metric;
            }
        }
        // The gauge is stored with the COUNTER type, so a later getCounter with the same name
        // returns this gauge.
        GaugeMetric metric = new GaugeMetric(metricName, callback);
        metrics.add(metric);
        return metric;
    }

    /* (non-Javadoc)
     * @see metrics.MetricFactory#getAverage(java.lang.String)
     */
    @Override
    public synchronized AverageMetric getAverage(String metricName)
    {
        for (Iterator it = metrics.iterator(); it.hasNext(); ) {
            Metric metric = (Metric)it.next();
            if (metric.getName().equals(metricName) && metric.getType() == Metric.AVERAGE) {
                return (AverageMetric)metric;
            }
        }
        // Samples start at zero; the first read returns 0 until addSample is called.
        AverageMetric metric = new AverageMetric(metricName);
        metrics.add(metric);
        return metric;
    }

    /* (non-Javadoc)
     * @see metrics.MetricFactory#getMax(java.lang.String)
     */
    @Override
    public synchronized MaxMetric getMax(String metricName)
    {
        for (Iterator it = metrics.iterator(); it.hasNext(); ) {
            Metric metric = (Metric)it.next();
            if (metric.getName().equals(metricName) && metric.getType() == Metric.MAXIMUM) {
                return (MaxMetric)metric;
            }
        }
        MaxMetric metric = new MaxMetric(metricName);
        metrics.add(metric);
        return metric;
    }

    /* (non-Javadoc)
     * @see metrics.MetricFactory#getCounter(java.lang.String)
     */
    @Override
    public synchronized CounterMetric getCounter(String metricName)
    {
        for (Iterator it = metrics.iterator(); it.hasNext(); ) {
            Metric metric = (Metric)it.next();
            if (metric.getName().equals(metricName) && metric.getType() == Metric.COUNTER) {
                return (CounterMetric)metric;
            }
        }
        // This creates a plain counter; a later getGauge call with the same name returns this
        // counter.
        CounterMetric metric = new CounterMetric(metricName);
        metrics.add(metric);
        return metric;
    }

    /* (non-Javadoc)
     * @see metrics.MetricFactory#getMin(java.lang.String)
     */
    @Override
    public synchronized MinMetric getMin(String metricName)
    {
        for (Iterator it = metrics.iterator(); it.hasNext(); ) {
            Metric metric = (Metric)it.next();
            if (metric.getName().equals(metricName) && metric.getType() == Metric.MINIMUM) {
                return (MinMetric)metric;
            }
        }
        MinMetric metric = new MinMetric(metricName);
        metrics.add(metric);
        return metric;
    }

    /**
     * Returns the name associated with this collection.
     *
     * @return The name of the collection of metrics.
     */
    public String getName()
    {
        return name;
    }

    synchronized void clear()
    {
        // Removes the metrics from reporting; references already handed out remain usable but are
        // no longer read.
        metrics.clear();
    }

    public synchronized Metric[] getMetrics()
    {
        // Returns a new array, so the report loop iterates over a snapshot rather than the live
        // list.
        return (Metric[])metrics.toArray(new Metric[0]);
    }
}
