/*
 * Keeps samples in a queue and drops the oldest once the window is full. The mean is computed
 * lazily: add and clear only mark the cached mean stale, and getMean recomputes it on its next
 * call.
 */
package app.math;

import java.util.Iterator;
import java.util.LinkedList;

// Keeps the most recent maxSize samples; maxSize <= 0 keeps all of them.
public class MovingAverage implements Accumulator {
    private final LinkedList samples = new LinkedList();
    private double mean;
    private boolean meanValid;
    private int maxSize;
    private boolean cacheValidE;
    private boolean cacheValidF;
    private boolean cacheValidG;

    public MovingAverage(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public double getMean() {
        if (!meanValid) {
            meanValid = true;
            double sum = 0.0D;
            mean = 0.0D;
            // An empty list leaves the mean at 0.0, so nothing is divided by zero.
            if (!samples.isEmpty()) {
                for (Iterator iterator = samples.iterator(); iterator.hasNext(); ) {
                    sum += (Double) iterator.next();
                }

                mean = sum / (double) samples.size();
            }
        }
        return mean;
    }

    @Override
    public void add(double sample) {
        samples.add(sample);
        // Each add grows the list by exactly one, so removing one oldest entry holds the size at
        // maxSize. For example, with maxSize 3, adding 1, 2, 3 and 4 leaves 2, 3, 4 with a mean of
        // 3.
        if (maxSize > 0 && samples.size() > maxSize)
            samples.removeFirst();
        meanValid = false;
        cacheValidE = false;
        cacheValidF = false;
        cacheValidG = false;
    }

    @Override
    public int getCount() {
        return samples.size();
    }

    @Override
    public void clear() {
        samples.clear();
        meanValid = false;
        cacheValidE = false;
        cacheValidF = false;
        cacheValidG = false;
    }

}
