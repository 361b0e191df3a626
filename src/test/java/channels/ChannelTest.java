/*
 * Exercises the buffered channel built by ChannelFactory from Java, calling its suspending
 * functions directly with a Recorder as the continuation. A call that can finish at once returns
 * its value, or Unit for send. A call that must wait returns the coroutine-suspended marker, and
 * the later resumption shows up in the Recorder's results. The tests cover send order with a full
 * buffer, rendezvous, closing, waking waiters on close, drop-oldest overflow and one rejected
 * configuration.
 */
package channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.ClosedReceiveChannelException;
import kotlinx.coroutines.channels.ClosedSendChannelException;

import org.junit.Test;

public class ChannelTest {

    /** Records what a suspended call was resumed with. */
    static final class Recorder implements Continuation<Object> {
        /**
         * Kotlin passes a successful result as the bare value and a failure as Result.Failure, so
         * each entry is either a value or a Failure object.
         */
        final List<Object> results = new ArrayList<>();

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            results.add(result);
        }
    }

    /**
     * The marker a suspending function returns, instead of a value, when it suspends.
     */
    private static final Object SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();

    @Test
    public void elementsArriveInSendOrderAndFullBufferSuspendsSender() {
        Channel channel = ChannelFactory.create(2, BufferOverflow.SUSPEND, null);
        Recorder sender = new Recorder();
        assertSame(Unit.INSTANCE, channel.send("a", sender));
        assertSame(Unit.INSTANCE, channel.send("b", sender));
        // Capacity 2 is full after a and b, so sending c suspends its sender.
        assertSame(SUSPENDED, channel.send("c", sender));

        assertEquals("a", channel.receive(new Recorder()));
        // Taking a made room, so the suspended sender was resumed once as c moved into the buffer.
        assertEquals(1, sender.results.size());
        assertEquals("b", channel.receive(new Recorder()));
        assertEquals("c", channel.poll());
        // poll returns null on an empty open channel rather than suspending.
        assertNull(channel.poll());

        Recorder receiver = new Recorder();
        assertSame(SUSPENDED, channel.receive(receiver));
        // d goes straight to the waiting receiver, so the send finishes without suspending and the
        // receiver is resumed with d.
        assertSame(Unit.INSTANCE, channel.send("d", new Recorder()));
        assertEquals("d", receiver.results.get(0));
    }

    @Test
    public void rendezvousHandsElementFromSenderToReceiver() {
        Channel channel = ChannelFactory.create(0, BufferOverflow.SUSPEND, null);
        Recorder sender = new Recorder();
        // With capacity 0 nothing is buffered, so the sender waits until a receiver takes the
        // element.
        assertSame(SUSPENDED, channel.send(1, sender));
        assertEquals(1, channel.receive(new Recorder()));
        assertSame(Unit.INSTANCE, sender.results.get(0));
    }

    @Test
    public void closeLetsBufferDrainThenFailsReceiveAndSend() {
        Channel channel = ChannelFactory.create(4, BufferOverflow.SUSPEND, null);
        List<Throwable> closeCauses = new ArrayList<>();
        // Counts close notifications; the handler must run exactly once.
        channel.invokeOnClose(cause -> { closeCauses.add((Throwable) cause); return Unit.INSTANCE; });
        channel.send("x", new Recorder());

        assertTrue(channel.close(null));
        // A second close returns false and does not call the handler again.
        assertFalse(channel.close(null));
        assertTrue(channel.isClosedForSend());
        assertEquals(1, closeCauses.size());

        // Closing stops sends but still lets already buffered elements be received.
        assertEquals("x", channel.receive(new Recorder()));
        // receiveCatching reports the closed state as a value instead of throwing.
        assertTrue(channel.receiveCatching(new Recorder()) instanceof BufferedChannel.Closed);
        try {
            // With the buffer drained and close given no cause, a plain receive throws
            // ClosedReceiveChannelException.
            channel.receive(new Recorder());
            fail();
        } catch (ClosedReceiveChannelException expected) {
        }
        try {
            channel.send("y", new Recorder());
            fail();
        } catch (ClosedSendChannelException expected) {
        }
    }

    @Test
    public void closeWakesWaitingReceiverAndIteratorEnds() {
        Channel channel = ChannelFactory.create(1, BufferOverflow.SUSPEND, null);
        Recorder receiver = new Recorder();
        assertSame(SUSPENDED, channel.receive(receiver));
        ChannelIterator iterator = channel.iterator();
        Recorder hasNext = new Recorder();
        // Both the receiver and the iterator's hasNext wait on the empty channel.
        assertSame(SUSPENDED, iterator.hasNext(hasNext));

        channel.close(null);
        // The waiting receive is resumed with a failure and hasNext with false, which ends an
        // iteration loop.
        assertTrue(((Result.Failure) receiver.results.get(0)).exception instanceof ClosedReceiveChannelException);
        assertEquals(false, hasNext.results.get(0));
    }

    @Test
    public void dropOldestKeepsNewestAndReportsDropped() {
        List<Object> undelivered = new ArrayList<>();
        Channel channel = ChannelFactory.create(1, BufferOverflow.DROP_OLDEST, e -> { undelivered.add(e); return Unit.INSTANCE; });
        channel.send(1, new Recorder());
        // Capacity 1 with DROP_OLDEST never suspends the sender. 1 is evicted to make room for 2
        // and handed to the undelivered-element callback.
        assertSame(Unit.INSTANCE, channel.send(2, new Recorder()));
        assertEquals(2, channel.poll());
        assertEquals(1, undelivered.get(0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void conflatedCapacityRejectsDropPolicy() {
        // Capacity -1 requests a conflated channel, which accepts only the suspend overflow
        // policy.
        ChannelFactory.create(-1, BufferOverflow.DROP_LATEST, null);
    }
}
