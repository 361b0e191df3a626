package app.http2;

import app.registry.PersistedValue;

/**
 * Numbers a queue's requests (X-SEQ) from the counter that all queues share in the registry, so
 * numbers keep rising across restarts. It is in step with the server once a response carried the
 * server's sequence (X-SSEQ); until then the volatile queue sends only registration messages.
 */
public final class Sequencer
{
    private final PersistedValue counter = new PersistedValue("transportSeqNum", 0);
    private int serverSequence = -1;

    private Sequencer()
    {
    }

    public static Sequencer create()
    {
        return new Sequencer();
    }

    public synchronized int nextSequence()
    {
        final int next = counter.getInt() + 1;
        counter.setInt(next);
        return next;
    }

    /**
     * A stored number taken up again: later numbers are above it. 0 (never sent) stays 0.
     */
    public synchronized int restoreSequence(final int seq)
    {
        if (seq > counter.getInt())
        {
            counter.setInt(seq);
        }
        return seq;
    }

    /**
     * The server's sequence for this client; the counter continues above it.
     */
    public synchronized void updateServerSequence(final int seq)
    {
        serverSequence = seq;
        restoreSequence(seq);
    }

    /**
     * True once the server's sequence is known.
     */
    public synchronized boolean isServerSequenceKnown()
    {
        return serverSequence >= 0;
    }
}
