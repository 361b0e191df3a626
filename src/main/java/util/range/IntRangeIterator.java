/*
 * Yields an integer progression from start to end by step, including end. For example, start 1,
 * end 5 and step 2 yield 1, 3 and 5. Iteration stops only when next equals end exactly, so end
 * must be reachable from start in whole steps.
 */
package util.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * An iterator over a progression of values of a given integer based progression.
 *
 */
public final class IntRangeIterator extends IntIterator {

    private final int end;
    private final int step;
    private boolean nextAvailable;
    private int next;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;

        // For an empty progression, such as 5 down to 1 with step 1, nothing is available and next
        // is set to end, so a call to nextInt throws NoSuchElementException.
        boolean createNextAvailable = step > 0 ? start <= end : start >= end;
        this.nextAvailable = createNextAvailable;
        this.next = createNextAvailable ? start : end;
    }

    @Override
    public boolean hasNext() {
        return this.nextAvailable;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        if (value == end) {
            if (!this.nextAvailable) {
                throw new NoSuchElementException();
            }

            this.nextAvailable = false;
        } else {
            this.next = step + value;
        }

        return value;
    }
}
