package channels;

import dispatch.UndeliveredElementsKt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.channels.ClosedReceiveChannelException;
import kotlinx.coroutines.channels.ClosedSendChannelException;
import kotlinx.coroutines.internal.UndeliveredElementException;

/**
 * A channel with a buffer of the given capacity: 0 hands each element straight from sender to
 * receiver, Integer.MAX_VALUE never fills. Elements are received in the order they were sent. A
 * send suspends while the buffer is full and no receiver waits, a receive while nothing is there;
 * a suspended call returns COROUTINE_SUSPENDED and is resumed through its continuation. After
 * close, the elements already sent can still be received; cancel drops them and hands each to
 * onUndeliveredElement.
 */
class BufferedChannel implements Channel {

    /** What receiveCatching returns once the channel is closed and empty. */
    static final class Closed {
        final Throwable cause;

        Closed(Throwable cause) {
            this.cause = cause;
        }

        @Override
        public String toString() {
            return "Closed(" + cause + ')';
        }
    }

    private static final int RECEIVE = 0;
    private static final int RECEIVE_CATCHING = 1;
    private static final int HAS_NEXT = 2;

    private static final class Receiver {
        final Continuation continuation;
        final int mode;
        final Iterator iterator;

        Receiver(Continuation continuation, int mode, Iterator iterator) {
            this.continuation = continuation;
            this.mode = mode;
            this.iterator = iterator;
        }
    }

    private static final class Sender {
        final Object element;
        final Continuation continuation;

        Sender(Object element, Continuation continuation) {
            this.element = element;
            this.continuation = continuation;
        }
    }

    final int capacity;
    final Function1 onUndeliveredElement;
    final ArrayDeque<Object> buffer = new ArrayDeque<>();
    private final ArrayDeque<Sender> senders = new ArrayDeque<>();
    private final ArrayDeque<Receiver> receivers = new ArrayDeque<>();
    private boolean closed;
    private Throwable closeCause;
    private Function1 closeHandler;

    BufferedChannel(int capacity, Function1 onUndeliveredElement) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Invalid channel capacity: " + capacity + ", should be >=0");
        }
        this.capacity = capacity;
        this.onUndeliveredElement = onUndeliveredElement;
    }

    /**
     * Called with the lock held when the buffer is full and no receiver waits. Returns true when
     * the element was dealt with without suspending; this channel suspends the sender instead.
     */
    boolean onBufferFull(Object element) {
        return false;
    }

    @Override
    public Object send(Object element, Continuation continuation) {
        Receiver receiver;
        synchronized (this) {
            if (closed) {
                deliverUndelivered(element);
                throw sneakyThrow(sendException());
            }
            receiver = receivers.poll();
            if (receiver == null) {
                if (buffer.size() < capacity) {
                    buffer.add(element);
                } else if (!onBufferFull(element)) {
                    senders.add(new Sender(element, continuation));
                    return IntrinsicsKt.getCOROUTINE_SUSPENDED();
                }
                return Unit.INSTANCE;
            }
        }
        resumeReceiver(receiver, element);
        return Unit.INSTANCE;
    }

    /** Returns true when the element was buffered or handed to a waiting receiver. */
    @Override
    public Object trySend(Object element) {
        Receiver receiver;
        synchronized (this) {
            if (closed) {
                return false;
            }
            receiver = receivers.poll();
            if (receiver == null) {
                if (buffer.size() < capacity) {
                    buffer.add(element);
                    return true;
                }
                return onBufferFull(element);
            }
        }
        resumeReceiver(receiver, element);
        return true;
    }

    @Override
    public Object receive(Continuation continuation) {
        return receive(continuation, RECEIVE, null);
    }

    @Override
    public Object receiveCatching(Continuation continuation) {
        return receive(continuation, RECEIVE_CATCHING, null);
    }

    /** Returns the next element, or null when there is none. */
    @Override
    public Object poll() {
        Object[] taken = new Object[1];
        Sender sender;
        synchronized (this) {
            if (!hasElement()) {
                return null;
            }
            sender = take(taken);
        }
        resumeSender(sender);
        return taken[0];
    }

    private Object receive(Continuation continuation, int mode, Iterator iterator) {
        Object[] taken = new Object[1];
        Sender sender;
        synchronized (this) {
            if (!hasElement()) {
                if (!closed) {
                    receivers.add(new Receiver(continuation, mode, iterator));
                    return IntrinsicsKt.getCOROUTINE_SUSPENDED();
                }
                return closedResult(mode);
            }
            sender = take(taken);
        }
        resumeSender(sender);
        return elementResult(mode, iterator, taken[0]);
    }

    private boolean hasElement() {
        return !buffer.isEmpty() || !senders.isEmpty();
    }

    /** Takes the oldest element; a suspended sender moves into the freed buffer slot. */
    private Sender take(Object[] taken) {
        if (buffer.isEmpty()) {
            Sender sender = senders.poll();
            taken[0] = sender.element;
            return sender;
        }
        taken[0] = buffer.poll();
        Sender sender = senders.poll();
        if (sender != null) {
            buffer.add(sender.element);
        }
        return sender;
    }

    private static Object elementResult(int mode, Iterator iterator, Object element) {
        if (mode == HAS_NEXT) {
            iterator.next = element;
            return true;
        }
        return element;
    }

    private Object closedResult(int mode) {
        if (mode == RECEIVE_CATCHING) {
            return new Closed(closeCause);
        }
        if (mode == HAS_NEXT && closeCause == null) {
            return false;
        }
        throw sneakyThrow(receiveException());
    }

    private void resumeReceiver(Receiver receiver, Object element) {
        receiver.continuation.resumeWith(elementResult(receiver.mode, receiver.iterator, element));
    }

    private static void resumeSender(Sender sender) {
        if (sender != null) {
            sender.continuation.resumeWith(Unit.INSTANCE);
        }
    }

    private Throwable sendException() {
        return closeCause != null ? closeCause : new ClosedSendChannelException("Channel was closed");
    }

    private Throwable receiveException() {
        return closeCause != null ? closeCause : new ClosedReceiveChannelException("Channel was closed");
    }

    /** Closes the channel; false when it was closed already. Waiting receivers are woken. */
    @Override
    public boolean close(Throwable cause) {
        List<Receiver> woken;
        Function1 handler;
        synchronized (this) {
            if (closed) {
                return false;
            }
            closed = true;
            closeCause = cause;
            woken = new ArrayList<>(receivers);
            receivers.clear();
            handler = closeHandler;
        }
        for (Receiver receiver : woken) {
            Object result;
            try {
                result = closedResult(receiver.mode);
            } catch (Throwable t) {
                result = kotlin.ResultKt.createFailure(t);
            }
            receiver.continuation.resumeWith(result);
        }
        if (handler != null) {
            handler.invoke(cause);
        }
        return true;
    }

    /**
     * Closes the channel with the cause and drops what it holds: buffered elements go to
     * onUndeliveredElement, suspended senders are resumed with the cause.
     */
    @Override
    public void cancel(CancellationException cause) {
        if (cause == null) {
            cause = new CancellationException("Channel was cancelled");
        }
        close(cause);
        List<Object> dropped;
        List<Sender> dropSenders;
        synchronized (this) {
            dropped = new ArrayList<>(buffer);
            buffer.clear();
            dropSenders = new ArrayList<>(senders);
            senders.clear();
        }
        UndeliveredElementException failure = null;
        for (Object element : dropped) {
            if (onUndeliveredElement != null) {
                failure = UndeliveredElementsKt.callUndeliveredElementCatching(onUndeliveredElement, element, failure);
            }
        }
        for (Sender sender : dropSenders) {
            if (onUndeliveredElement != null) {
                failure = UndeliveredElementsKt.callUndeliveredElementCatching(onUndeliveredElement, sender.element, failure);
            }
            sender.continuation.resumeWith(kotlin.ResultKt.createFailure(cause));
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** Hands an element that can no longer be delivered to onUndeliveredElement. */
    void deliverUndelivered(Object element) {
        if (onUndeliveredElement != null) {
            UndeliveredElementException failure = UndeliveredElementsKt.callUndeliveredElementCatching(onUndeliveredElement, element, null);
            if (failure != null) {
                throw failure;
            }
        }
    }

    /** Registers the one handler that runs with the close cause once the channel is closed. */
    @Override
    public void invokeOnClose(Function1 handler) {
        Throwable cause;
        synchronized (this) {
            if (closeHandler != null) {
                throw new IllegalStateException("Another handler was already registered: " + closeHandler);
            }
            closeHandler = handler;
            if (!closed) {
                return;
            }
            cause = closeCause;
        }
        handler.invoke(cause);
    }

    @Override
    public synchronized boolean isClosedForSend() {
        return closed;
    }

    @Override
    public ChannelIterator iterator() {
        return new Iterator();
    }

    private final class Iterator implements ChannelIterator {
        Object next;

        @Override
        public Object hasNext(Continuation continuation) {
            return receive(continuation, HAS_NEXT, this);
        }

        @Override
        public Object next() {
            return next;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
