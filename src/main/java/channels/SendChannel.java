/*
 * Declares the sending side of a channel: closing with an optional cause, registering a close
 * callback, checking whether it is closed for send, send with a continuation, and trySend without
 * one.
 */
package channels;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public interface SendChannel {
    boolean close(Throwable th);

    void invokeOnClose(Function1 function1);

    boolean isClosedForSend();

    Object send(Object obj, Continuation continuation);

    Object trySend(Object obj);

    abstract class DefaultImpls {
        // Bit 1 of mask replaces the cause with its default, null.
        public static boolean close(SendChannel sendChannel, Throwable th, int mask, Object obj) {
            // A non-null last argument marks a super call with default arguments and is rejected
            // with UnsupportedOperationException.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
            }
            // For example, mask 1 closes with a null cause even when th is given, while mask 0
            // passes th through.
            return sendChannel.close((mask & 1) != 0 ? null : th);
        }
    }
}
