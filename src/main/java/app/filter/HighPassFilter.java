package app.filter;

/**
 * High pass filter: what its low pass filter leaves out of each sample.
 */
public class HighPassFilter {
    private final ExponentialFilter lowPass;

    public HighPassFilter(ExponentialFilter lowPass) {
        this.lowPass = lowPass;
    }

    public double filter(double sample) {
        return sample - this.lowPass.filter(sample);
    }

    public float getLowPassValueFloat() {
        return (float) this.lowPass.getValue();
    }
}
