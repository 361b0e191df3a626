/*
 * Cancels a receive channel after its consumer has finished, and turns the consumer's failure, if
 * there is one, into the cancellation cause.
 */
package channels;

import kotlinx.coroutines.ExceptionsKt;

import java.util.concurrent.CancellationException;

abstract class ConsumeHelperKt {
    public static final void cancelConsumed(ReceiveChannel receiveChannel, Throwable th) {
        CancellationException cancellationException = null;
        if (th != null) {
            if (th instanceof CancellationException) {
                cancellationException = (CancellationException) th;
            }
            // Any other failure is wrapped with itself as the cause, so the original error stays
            // attached; a null th cancels with a null cause.
            if (cancellationException == null) {
                cancellationException = ExceptionsKt.CancellationException("Channel was consumed, consumer had failed", th);
            }
        }
        receiveChannel.cancel(cancellationException);
    }
}
