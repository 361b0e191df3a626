/*
 * Coroutine that owns a channel: when its body completes, it closes the channel normally, and when
 * it is cancelled, it closes the channel with the cause.
 */
package channels;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

final class ChannelCoroutine extends ChannelCoroutineBase implements ChannelScope {
    public ChannelCoroutine(CoroutineContext coroutineContext, Channel channel) {
        super(coroutineContext, channel, true, true);
    }

    protected void closeInternal(Unit signal) {
        // Mask 1 makes DefaultImpls.close pass a null cause, so the channel closes without an
        // error.
        SendChannel.DefaultImpls.close(getDelegate(), null, 1, null);
    }

    @Override
    protected void onCancelled(Throwable th, boolean handled) {
        // When close returns false and nothing else handled the failure, it goes to the context's
        // coroutine exception handler instead of being dropped.
        if (!getDelegate().close(th) && !handled) {
            CoroutineExceptionHandlerKt.handleCoroutineException(getContext(), th);
        }
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }

    @Override
    public void onCompleted(Object obj) {
        // The completion value is cast to Unit; any other non-null type throws ClassCastException.
        closeInternal((Unit) obj);
    }
}
