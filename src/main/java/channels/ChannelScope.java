package channels;

import coroutines.CoroutineScope;

public interface ChannelScope extends CoroutineScope, SendChannel {
    /**
     * ChannelCoroutineBase implements this by returning the coroutine itself.
     */
    SendChannel asChannel();
}
