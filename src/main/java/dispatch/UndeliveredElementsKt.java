/*
 * Runs an element handler for an element that could not be delivered and gathers any failure into
 * an UndeliveredElementException. callUndeliveredElementCatching returns the given exception
 * unchanged on success, wraps a first failure in a new exception, or adds later failures as
 * suppressed. callUndeliveredElement passes any resulting exception to the coroutine exception
 * handling of the given context.
 */
package dispatch;

import kotlin.ExceptionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.internal.UndeliveredElementException;

public abstract class UndeliveredElementsKt {
    public static final void callUndeliveredElement(Function1 $this$callUndeliveredElementOrNull, Object element, CoroutineContext coroutineContext) {
        // Starts with no earlier exception, so any handler failure produces a fresh wrapping
        // exception.
        UndeliveredElementException undeliveredEx = callUndeliveredElementCatching($this$callUndeliveredElementOrNull, element, null);
        if (undeliveredEx != null) {
            CoroutineExceptionHandlerKt.handleCoroutineException(coroutineContext, undeliveredEx);
        }
    }

    public static /* synthetic */ UndeliveredElementException callUndeliveredElementCatching$default(Function1 elementHandler, Object obj, UndeliveredElementException undeliveredElementException, int i, Object obj2) {
        // Bit 2 of the mask discards the passed exception, so the call starts fresh.
        if ((i & 2) != 0) {
            undeliveredElementException = null;
        }
        return callUndeliveredElementCatching(elementHandler, obj, undeliveredElementException);
    }

    public static final UndeliveredElementException callUndeliveredElementCatching(Function1 $this$callUndeliveredElementCatching, Object element, UndeliveredElementException undeliveredElementException) {
        try {
            $this$callUndeliveredElementCatching.invoke(element);
            return undeliveredElementException;
        } catch (Throwable ex) {
            // A new wrapper is made when none exists yet, or when the existing one already has
            // this throwable as its cause, so the same throwable is never both cause and
            // suppressed.
            if (undeliveredElementException == null || undeliveredElementException.getCause() == ex) {
                UndeliveredElementException ex2 = new UndeliveredElementException("Exception in undelivered element handler for " + element, ex);
                return ex2;
            }
            ExceptionsKt.addSuppressed(undeliveredElementException, ex);
            return undeliveredElementException;
        }
    }
}
