/*
 * Plain JUnit tests of MetricCollection. The collection hands out metrics by name and kind, and
 * they add up samples and reset to their starting values. A gauge runs its callback on every read.
 */
package metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class MetricCollectionTest {

    @Test
    public void metricsAggregateAndResetToTheirStart() {
        MetricCollection collection = new MetricCollection("net");
        AverageMetric average = collection.getAverage("latency");
        average.addSample(3);
        average.addSample(4);
        // The average of 3 and 4 reads 3, so the mean is truncated to a whole number.
        assertEquals(3, average.getValue());

        MinMetric min = collection.getMin("latency");
        MaxMetric max = collection.getMax("latency");
        for (long v : new long[] {7, 2, 9}) {
            min.recordMin(v);
            max.recordMax(v);
        }
        assertEquals(2, min.getValue());
        assertEquals(9, max.getValue());

        CounterMetric counter = collection.getCounter("requests");
        counter.increment();
        counter.add(4);
        // Asking again by the same name returns the same counter, even through getGauge with a
        // null callback.
        assertSame(counter, collection.getCounter("requests"));
        assertSame(counter, collection.getGauge("requests", null));
        assertEquals(5, counter.getValue());
        assertEquals("cnt", counter.getTypeName());
        // Four metrics in all: the average, min and max for latency count separately despite
        // sharing a name, plus the requests counter.
        assertEquals(4, collection.getMetrics().length);

        for (Metric metric : collection.getMetrics()) {
            metric.reset();
        }
        assertEquals(0, average.getValue());
        // Min starts again at Long.MAX_VALUE, so the next sample recorded becomes the minimum.
        assertEquals(Long.MAX_VALUE, min.getValue());
        assertEquals(0, max.getValue());
        assertEquals(0, counter.getValue());
    }

    @Test
    public void gaugeReadsRunItsCallback() {
        MetricCollection collection = new MetricCollection("queue");
        AtomicInteger reads = new AtomicInteger();
        CounterMetric[] gauge = new CounterMetric[1];
        // The array lets the callback reach the gauge it belongs to. Each read runs the callback
        // first, adding the read count: 1 on the first read, then 1 + 2 = 3.
        gauge[0] = collection.getGauge("depth", () -> gauge[0].add(reads.incrementAndGet()));
        assertEquals(1, gauge[0].getValue());
        assertEquals(3, gauge[0].getValue());
        assertEquals(2, reads.get());
    }
}
