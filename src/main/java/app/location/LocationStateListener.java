package app.location;

// Callback interface for observers of the location state.
public interface LocationStateListener {

    /**
     * Receives the new location state; true means location is on.
     */
    void onEnabledChanged(boolean LocationOn);

    void onReady();
}
