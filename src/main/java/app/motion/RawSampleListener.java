package app.motion;

/**
 * Listener contract for raw motion samples; implemented by
 * {@link MotionService}.
 */
public interface RawSampleListener {
    /**
     * MotionService passes itself as this listener to SensorFrequencies when its first trip
     * subscription is added.
     */
    void onRawSample(RawSample event);
}
