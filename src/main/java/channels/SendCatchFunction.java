/*
 * Three-argument callback that captures a value and a BufferedChannel. When it is invoked, it
 * passes both to BufferedChannel.sendCatch together with its throwable, state and coroutine
 * context.
 */
package channels;

import context.api.ContextProvider;
import continuation.CoroutineContext;
import app.call.Function3;

public final class SendCatchFunction implements Function3 {
    public final BufferedChannel channel;
    public final Object value;

    public SendCatchFunction(Object obj, BufferedChannel bufferedChannel, ContextProvider provider) {
        this.value = obj;
        this.channel = bufferedChannel;
    }

    @Override
    public final Object apply(Object throwable, Object state, Object coroutineContext) {
        // A first or third argument of another type throws ClassCastException; null passes through
        // the casts.
        return BufferedChannel.sendCatch(this.value, this.channel, null, (Throwable) throwable, state, (CoroutineContext) coroutineContext);
    }
}
