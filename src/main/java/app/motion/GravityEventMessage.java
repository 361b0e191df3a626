package app.motion;

import app.task.ListenerMessage;

/**
 * Wraps a {@link GravityEvent} for cross-task delivery to a
 * {@link GravityListener}.
 */
public class GravityEventMessage extends ListenerMessage {
    final GravityListener listener;
    final GravityEvent event;

    public GravityEventMessage(final String tripId, final GravityListener listener,
            final GravityEvent event) {
        super(tripId);

        this.listener = listener;
        this.event = event;
    }

    @Override
    public void deliver(final Object message) {
        this.listener.onGravity(this.event);
    }
}
