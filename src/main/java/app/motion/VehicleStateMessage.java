/*
 * Carries one vehicle state and its listener across tasks. deliver ignores its argument and hands
 * the stored state to the listener's onVehicleState.
 */
package app.motion;

import app.task.ListenerMessage;

/**
 * Wraps a {@link VehicleState} for cross-task delivery.
 */
public class VehicleStateMessage extends ListenerMessage {
    final VehicleStateListener listener;
    final VehicleState state;

    public VehicleStateMessage(final String tripId, final VehicleStateListener listener,
            final VehicleState state) {
        // The trip id is kept by the superclass.
        super(tripId);

        this.listener = listener;
        this.state = state;
    }

    @Override
    public void deliver(final Object object) {
        this.listener.onVehicleState(this.state);
    }
}
