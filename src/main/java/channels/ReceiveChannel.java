/*
 * Declares the receiving side of a channel: iteration, poll without a continuation, receive and
 * receiveCatching with one, and cancellation with an optional cause.
 */
package channels;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;

public interface ReceiveChannel {
    ChannelIterator iterator();

    Object poll();

    Object receive(Continuation continuation);

    Object receiveCatching(Continuation continuation);

    void cancel(CancellationException cancellationException);
}
