package app.motion;

import app.task.ListenerMessage;

/**
 * Wraps a {@link FusedEvent} for cross-task delivery to a {@link FusedListener}.
 */
public class FusedEventMessage extends ListenerMessage {
    /**
     * Set once in the constructor; the tripId goes to the ListenerMessage base.
     */
    final FusedListener listener;
    final FusedEvent event;

    public FusedEventMessage(final String tripId, final FusedListener listener,
            final FusedEvent event) {
        super(tripId);

        this.listener = listener;
        this.event = event;
    }

    /**
     * The argument is ignored; the captured listener receives the captured event.
     */
    @Override
    protected void deliver(final Object object) {
        this.listener.onFused(this.event);
    }
}
