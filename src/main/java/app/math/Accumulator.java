/*
 * Contract for collecting double samples and reading back their count and mean.
 */
package app.math;

public interface Accumulator {
    void add(double sample);

    double getMean();

    int getCount();

    void clear();
}
