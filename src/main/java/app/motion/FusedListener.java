package app.motion;

/**
 * Listener contract for fused events.
 */
public interface FusedListener {
    /**
     * MotionService implements this and forwards to its fused subscriptions.
     */
    void onFused(FusedEvent event);
}
