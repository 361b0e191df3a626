/*
 * Wraps a coroutine dispatcher under a fixed name. Dispatching, yield-dispatching and the
 * dispatch-needed check go straight to the wrapped dispatcher, and toString returns the given
 * name. Delay calls go to the wrapped dispatcher when it implements Delay and otherwise to the
 * library's default delay, chosen once in the constructor.
 */
package dispatch;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.DefaultExecutorKt;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.DisposableHandle;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class NamedDispatcher extends CoroutineDispatcher implements Delay {
    /**
     * Set once at construction and never null afterwards, because a dispatcher that is not a Delay
     * falls back to the default delay.
     */
    private final Delay delegate;
    private final CoroutineDispatcher dispatcher;
    private final String name;

    public NamedDispatcher(CoroutineDispatcher dispatcher, String name) {
        Delay delay;
        if (dispatcher instanceof Delay) {
            delay = (Delay) dispatcher;
        } else {
            delay = null;
        }
        // A null cast result means the wrapped dispatcher cannot schedule timers itself, so
        // scheduleResumeAfterDelay, delay and invokeOnTimeout all go to the shared default delay.
        this.delegate = delay == null ? DefaultExecutorKt.getDefaultDelay() : delay;
        this.dispatcher = dispatcher;
        this.name = name;
    }

    @Override // kotlinx.coroutines.CoroutineDispatcher
    public void dispatch(CoroutineContext context, Runnable block) {
        this.dispatcher.dispatch(context, block);
    }

    @Override // kotlinx.coroutines.CoroutineDispatcher
    public void dispatchYield(CoroutineContext context, Runnable block) {
        this.dispatcher.dispatchYield(context, block);
    }

    @Override // kotlinx.coroutines.CoroutineDispatcher
    public boolean isDispatchNeeded(CoroutineContext context) {
        return this.dispatcher.isDispatchNeeded(context);
    }

    @Override // kotlinx.coroutines.CoroutineDispatcher
    public String toString() {
        // Only the label is returned; the wrapped dispatcher's own toString does not appear.
        return this.name;
    }

    @Override // kotlinx.coroutines.Delay
    public void scheduleResumeAfterDelay(long timeMillis, CancellableContinuation continuation) {
        Delay delay = this.delegate;
        delay.scheduleResumeAfterDelay(timeMillis, continuation);
    }

    @Override // kotlinx.coroutines.Delay
    public Object delay(long time, Continuation continuation) {
        return this.delegate.delay(time, continuation);
    }

    @Override // kotlinx.coroutines.Delay
    public DisposableHandle invokeOnTimeout(long timeMillis, Runnable block, CoroutineContext context) {
        return this.delegate.invokeOnTimeout(timeMillis, block, context);
    }
}
