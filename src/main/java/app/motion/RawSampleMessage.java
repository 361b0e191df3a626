package app.motion;

import app.task.ListenerMessage;

/**
 * Wraps a {@link RawSample} for cross-task delivery to a
 * {@link RawSampleListener}.
 */
public class RawSampleMessage extends ListenerMessage {
    /**
     * The listener is fixed at construction; the tripId goes to the base class.
     */
    final RawSampleListener listener;
    final RawSample event;

    public RawSampleMessage(final String tripId, final RawSampleListener listener,
            final RawSample event) {
        super(tripId);

        this.listener = listener;
        this.event = event;
    }

    /**
     * The argument is ignored; the captured listener receives the captured sample.
     */
    @Override
    public void deliver(final Object object) {
        this.listener.onRawSample(this.event);
    }
}
