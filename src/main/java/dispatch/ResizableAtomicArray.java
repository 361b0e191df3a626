/*
 * Index-addressed slot store that grows on demand. Reads past the current length return null
 * instead of throwing. A write past the length copies all slots into a larger array and publishes
 * it through the volatile field.
 */
package dispatch;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.ranges.RangesKt;

public final class ResizableAtomicArray {
    /**
     * Replaced as a whole on growth; each method first takes a local snapshot, so one call works
     * on one array.
     */
    private volatile AtomicReferenceArray<Object> array;

    public ResizableAtomicArray(int initialLength) {
        this.array = new AtomicReferenceArray<>(initialLength);
    }

    public final int size() {
        return this.array.length();
    }

    public final Object get(int index) {
        AtomicReferenceArray array = this.array;
        if (index < array.length()) {
            return array.get(index);
        }
        return null;
    }

    public final void set(int index, Object value) {
        AtomicReferenceArray copy;
        AtomicReferenceArray<Object> cur = this.array;
        int size = cur.length();
        if (index < size) {
            cur.set(index, value);
            return;
        }
        // The new length is the larger of index + 1 and twice the size; e.g. size 4 and index 5
        // give max(6, 8) = 8, while size 4 and index 20 give 21.
        copy = new AtomicReferenceArray<>(RangesKt.coerceAtLeast(index + 1, 2 * size));
        for (int i = 0; i < size; i++) {
            copy.set(i, cur.get(i));
        }
        copy.set(index, value);
        this.array = copy;
    }
}
