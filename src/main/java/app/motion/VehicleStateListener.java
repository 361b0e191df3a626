package app.motion;

/**
 * Listener contract for fused vehicle state updates, delivered at the
 * subscriber's requested rate.
 */
public interface VehicleStateListener {
    /**
     * The listener instance is also the key used to find and remove its subscriptions.
     */
    void onVehicleState(VehicleState state);
}
