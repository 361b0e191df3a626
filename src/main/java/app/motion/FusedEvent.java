package app.motion;

/**
 * Carries a single fused sample to a {@link FusedListener}.
 */
public class FusedEvent {
    public final FusedSample sample;

    /**
     * The sample is kept by reference.
     */
    public FusedEvent(final FusedSample sample) {
        this.sample = sample;
    }
}
