package channels;

import continuation.Continuation;
import continuation.CoroutineContext;
import coroutines.AbstractCoroutine;
import coroutines.JobCancellationException;
import coroutines.JobSupportKt;
import functions.Function1;
import intrinsics.IntrinsicsKt;

import java.util.concurrent.CancellationException;

/**
 * A coroutine that is also a Channel: every channel operation goes to the delegate given at
 * construction.
 */
public abstract class ChannelCoroutineBase extends AbstractCoroutine implements Channel {

    private final Channel delegate;

    public ChannelCoroutineBase(CoroutineContext coroutineContext, Channel channel, boolean initParentJob, boolean active) {
        super(coroutineContext, initParentJob, active);
        this.delegate = channel;
    }

    /**
     * Returns this coroutine, not the delegate, so cancel through it still goes through the
     * coroutine path.
     */
    public final Channel asChannel() {
        return this;
    }

    @Override
    public boolean close(Throwable th) {
        return this.delegate.close(th);
    }

    @Override
    public final void cancel(CancellationException cancellationException) {
        // Does nothing once already cancelled, so repeat calls do not cancel the delegate again.
        if (!isCancelled()) {
            if (cancellationException == null) {
                // A null cause is replaced by a JobCancellationException that names this
                // coroutine.
                cancellationException = new JobCancellationException(JobSupportKt.defaultCancellationException(this), null, this);
            }
            onCancelled(cancellationException);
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
        Object receive = this.delegate.receive(continuation);
        // The delegate's result is returned unchanged after this call.
        IntrinsicsKt.checkIntrinsics();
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
    public void onCancelled(Throwable th) {
        // The same converted exception is used for both steps: first the delegate channel is
        // cancelled, then this coroutine.
        CancellationException cancellationException = JobSupportKt.toCancellationException(this, th, null, 1, null);
        this.delegate.cancel(cancellationException);
        cancelCoroutine(cancellationException);
    }
}
