package app.motion;

/**
 * Carries a single timed vector sample to a {@link VectorListener}.
 */
public class VectorEvent {
    public final TimedVector vector;

    /**
     * The vector is stored as given, so the event shares that instance with whoever built it.
     */
    public VectorEvent(TimedVector vector) {
        this.vector = vector;
    }
}
