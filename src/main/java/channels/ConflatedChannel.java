package channels;

import kotlin.jvm.functions.Function1;

/**
 * A buffered channel whose send never suspends: when the buffer is full, DROP_OLDEST drops the
 * oldest buffered element and DROP_LATEST the element being sent, each handed to
 * onUndeliveredElement.
 */
final class ConflatedChannel extends BufferedChannel {
    private final BufferOverflow onBufferOverflow;

    ConflatedChannel(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement) {
        super(capacity, onUndeliveredElement);
        if (onBufferOverflow == BufferOverflow.SUSPEND) {
            throw new IllegalArgumentException("This implementation does not support suspension for senders, use BufferedChannel instead");
        }
        if (capacity < 1) {
            throw new IllegalArgumentException("Buffered channel capacity must be at least 1, but " + capacity + " was specified");
        }
        this.onBufferOverflow = onBufferOverflow;
    }

    @Override
    boolean onBufferFull(Object element) {
        if (onBufferOverflow == BufferOverflow.DROP_OLDEST) {
            Object oldest = buffer.poll();
            buffer.add(element);
            deliverUndelivered(oldest);
        } else {
            deliverUndelivered(element);
        }
        return true;
    }
}
