/*
 * Coroutine that is also a Channel: it forwards every channel operation to a wrapped delegate and
 * applies cancellation to both that delegate and its own job. Send, receive, poll, iteration,
 * close and close callbacks all go straight to the delegate, so buffering and ordering follow the
 * delegate's rules. cancel builds a default exception when none is given, then routes through
 * cancelInternal.
 */
package channels;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.JobCancellationException;
import kotlin.jvm.functions.Function1;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.concurrent.CancellationException;

public abstract class ChannelCoroutineBase extends AbstractCoroutine implements Channel {

    /**
     * Holds every element sent through this coroutine; it is set once in the constructor and read
     * by all forwarding methods.
     */
    private final Channel delegate;

    public ChannelCoroutineBase(CoroutineContext coroutineContext, Channel channel, boolean initParentJob, boolean active) {
        super(coroutineContext, initParentJob, active);
        this.delegate = channel;
    }

    public final Channel asChannel() {
        // Returns this object itself, because it already implements Channel.
        return this;
    }

    @Override
    public boolean close(Throwable th) {
        return this.delegate.close(th);
    }

    @Override
    public final void cancel(CancellationException cancellationException) {
        // Once the job is cancelled, further cancel calls return without any effect.
        if (!isCancelled()) {
            if (cancellationException == null) {
                // A null argument becomes a JobCancellationException that names this coroutine, so
                // cancelInternal always receives a cause.
                cancellationException = new JobCancellationException(cancellationExceptionMessage(), null, this);
            }
            cancelInternal(cancellationException);
        }
    }

    @Override
    public ChannelIterator iterator() {
        return this.delegate.iterator();
    }

    @Override
    public Object poll() {
        return this.delegate.poll();
    }

    protected final Channel getDelegate() {
        return this.delegate;
    }

    @Override
    public void invokeOnClose(Function1 function1) {
        this.delegate.invokeOnClose(function1);
    }

    @Override
    public boolean isClosedForSend() {
        return this.delegate.isClosedForSend();
    }

    @Override
    public Object receive(Continuation continuation) {
        // The delegate's result is either the received element or the suspension marker, and it is
        // returned as is.
        Object receive = this.delegate.receive(continuation);
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        return receive;
    }

    @Override
    public Object trySend(Object obj) {
        return this.delegate.trySend(obj);
    }

    @Override
    public Object receiveCatching(Continuation continuation) {
        return this.delegate.receiveCatching(continuation);
    }

    @Override
    public Object send(Object obj, Continuation continuation) {
        return this.delegate.send(obj, continuation);
    }

    @Override
    public void cancelInternal(Throwable th) {
        // Turns any throwable into a CancellationException, reusing it when it already is one, so
        // the delegate's cancel signature is met.
        CancellationException cancellationException = toCancellationException(th, null);
        // The delegate is cancelled first, then the coroutine job, both with the same exception.
        this.delegate.cancel(cancellationException);
        cancelCoroutine(cancellationException);
    }
}
