package app.motion;

/**
 * Carries a single gravity sample to a {@link GravityListener}.
 */
public class GravityEvent {
    public final GravitySample sample;

    public GravityEvent(final GravitySample sample) {
        this.sample = sample;
    }
}
