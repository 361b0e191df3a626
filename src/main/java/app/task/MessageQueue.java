package app.task;

import java.util.LinkedList;
import metrics.CounterMetric;

/**
 * The blocking queue of a task thread. With a high water mark set (above 0), enqueue waits while
 * the queue holds that many blocks, until it drains to the low water mark; each such wait is
 * counted.
 */
public class MessageQueue {
    private final LinkedList blocks = new LinkedList();
    private int highWater;
    private int lowWater;

    public synchronized void setHighWater(int highWater) {
        this.highWater = highWater;
    }

    public synchronized void setLowWater(int lowWater) {
        this.lowWater = lowWater;
    }

    /**
     * Returns the number of queued blocks, this one included.
     */
    public synchronized int enqueue(MessageBlock block, CounterMetric flowControl) throws InterruptedException {
        if (this.highWater > 0 && this.blocks.size() >= this.highWater) {
            if (flowControl != null) {
                flowControl.increment();
            }
            while (this.blocks.size() > this.lowWater) {
                wait();
            }
        }
        this.blocks.addLast(block);
        notifyAll();
        return this.blocks.size();
    }

    /**
     * Waits for the next block; null when the waiting thread is interrupted.
     */
    public synchronized MessageBlock poll() {
        try {
            while (this.blocks.isEmpty()) {
                wait();
            }
        } catch (InterruptedException e) {
            return null;
        }
        MessageBlock block = (MessageBlock) this.blocks.removeFirst();
        notifyAll();
        return block;
    }

    public synchronized int size() {
        return this.blocks.size();
    }

    public synchronized void clear() {
        this.blocks.clear();
        notifyAll();
    }
}
