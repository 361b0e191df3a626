/*
 * Wraps a Waiter and forwards cancellation registration for a segment slot to it unchanged.
 */
package channels;

import kotlinx.coroutines.Waiter;
import kotlinx.coroutines.internal.Segment;

final class ExecutorAdapter implements Waiter {
    public final Waiter executor;

    public ExecutorAdapter(Waiter parentHandle) {
        this.executor = parentHandle;
    }

    @Override
    public void invokeOnCancellation(Segment segment, int index) {
        this.executor.invokeOnCancellation(segment, index);
    }
}
