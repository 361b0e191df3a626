/*
 * Three-argument callback bound to a BufferedChannel that hands the index and state to
 * BufferedChannel.sendBuffered, with null as the second argument.
 */
package channels;

import app.call.Function3;

public final class SendFunction implements Function3 {
    public final BufferedChannel channel;

    public SendFunction(BufferedChannel bufferedChannel) {
        this.channel = bufferedChannel;
    }

    @Override
    public final Object apply(Object segment, Object index, Object state) {
        BufferedChannel channel = this.channel;
        android.support.v4.media.session.b_2.a(segment);
        return BufferedChannel.sendBuffered(channel, null, index, state);
    }
}
