package app.motion;

import app.task.ListenerMessage;

/**
 * Wraps a {@link VectorEvent} for cross-task delivery to a {@link VectorListener}.
 */
public class VectorEventMessage extends ListenerMessage {
    /**
     * Both fields are set once in the constructor and read on the receiving task.
     */
    final VectorListener listener;
    final VectorEvent event;

    public VectorEventMessage(final String tripId, final VectorListener listener,
            final VectorEvent event) {
        super(tripId);

        this.listener = listener;
        this.event = event;
    }

    /**
     * The argument is ignored; delivery always calls the listener captured at construction.
     */
    @Override
    public void deliver(final Object object) {
        this.listener.onVector(this.event);
    }
}
