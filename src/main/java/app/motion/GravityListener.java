package app.motion;

/**
 * Listener contract for gravity events.
 */
public interface GravityListener {
    void onGravity(GravityEvent event);
}
