/*
 * Counts added values and keeps both a double total and a float total; only the count and the
 * float total have getters.
 */
package app.math;

public class RunningSum {
    private float floatSum;
    private double sum;
    private int count;

    public RunningSum() {
        reset();
    }

    public void add(double value) {
        count++;
        sum += value;
        // The compound assignment narrows the result to float, so 16777216f plus 1 stays 16777216.
        floatSum += value;
    }

    public void reset() {
        count = 0;
        sum = 0.0;
        floatSum = 0;
    }

    public int getCount() {
        return count;
    }

    public float getFloatSum() {
        return floatSum;
    }
}
