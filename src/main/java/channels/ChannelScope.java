/*
 * Coroutine scope that is also a send channel and can be viewed as a SendChannel.
 */
package channels;

import kotlinx.coroutines.CoroutineScope;

public interface ChannelScope extends CoroutineScope, SendChannel {
    SendChannel asChannel();
}
