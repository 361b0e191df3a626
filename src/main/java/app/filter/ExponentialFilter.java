package app.filter;

/**
 * First order low pass filter: each sample moves the value by alpha of its distance, where alpha
 * follows from the cutoff and the sampling rate.
 */
public class ExponentialFilter {
    private final double alpha;
    private double value;

    /**
     * @param cutoffHz     cutoff frequency in Hz
     * @param sampleRateHz sampling rate in Hz; 0 passes samples through unchanged
     */
    public ExponentialFilter(double cutoffHz, int sampleRateHz) {
        double rc = 1.0 / (2.0 * Math.PI * cutoffHz);
        this.alpha = 1.0 / (1.0 + rc * sampleRateHz);
    }

    public double filter(double sample) {
        this.value += this.alpha * (sample - this.value);
        return this.value;
    }

    public double getValue() {
        return this.value;
    }
}
