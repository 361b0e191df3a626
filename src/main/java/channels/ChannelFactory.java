/*
 * Chooses a channel implementation from a capacity and an overflow policy: BufferedChannel when
 * senders suspend, and ConflatedChannel when elements are dropped on overflow. createDefault fills
 * omitted arguments from a bit mask, then delegates to create.
 */
package channels;

import kotlin.jvm.functions.Function1;

public abstract class ChannelFactory {
    // Capacities -2, -1, 0 and Integer.MAX_VALUE select special channel kinds.
    public static final Channel create(int capacity, BufferOverflow bufferOverflow, Function1 function1) {
        if (capacity != -2) {
            if (capacity != -1) {
                if (capacity != 0) {
                    if (capacity != Integer.MAX_VALUE) {
                        // Every capacity other than the four special ones reaches here; for
                        // example, capacity 5 with DROP_LATEST gives ConflatedChannel(5,
                        // DROP_LATEST), while capacity 5 with SUSPEND gives BufferedChannel(5).
                        if (bufferOverflow == BufferOverflow.SUSPEND) {
                            return new BufferedChannel(capacity, function1);
                        }
                        return new ConflatedChannel(capacity, bufferOverflow, function1);
                    }
                    // Integer.MAX_VALUE gives an unbounded BufferedChannel whatever the overflow
                    // policy is.
                    return new BufferedChannel(Integer.MAX_VALUE, function1);
                }
                // Capacity 0 with SUSPEND is a rendezvous BufferedChannel; with a drop policy it
                // becomes a one-slot ConflatedChannel.
                if (bufferOverflow == BufferOverflow.SUSPEND) {
                    return new BufferedChannel(0, function1);
                }
                return new ConflatedChannel(1, bufferOverflow, function1);
            }
            // Capacity -1 accepts only SUSPEND, and then yields a one-slot channel that keeps the
            // newest element by dropping the oldest.
            if (bufferOverflow != BufferOverflow.SUSPEND) {
                throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
            }
            return new ConflatedChannel(1, BufferOverflow.DROP_OLDEST, function1);
        }
        // Capacity -2 with SUSPEND uses the Companion default buffer size; with a drop policy it
        // becomes a one-slot ConflatedChannel.
        if (bufferOverflow == BufferOverflow.SUSPEND) {
            return new BufferedChannel(Channel.companion.getDefaultBuffer(), function1);
        }
        return new ConflatedChannel(1, bufferOverflow, function1);
    }

    // Each set bit in mask replaces the matching argument with its default.
    public static Channel createDefault(int capacity, BufferOverflow bufferOverflow, Function1 function1, int mask, Object obj) {
        // For example, mask 3 with capacity 10 and DROP_OLDEST calls create(0, SUSPEND,
        // function1), giving BufferedChannel(0); obj is ignored.
        return create((mask & 1) != 0 ? 0 : capacity, (mask & 2) != 0 ? BufferOverflow.SUSPEND : bufferOverflow, (mask & 4) != 0 ? null : function1);
    }
}
