/*
 * Holds one Waiter and renders it inside WaiterEB(...) when converted to a string.
 */
package channels;

import kotlinx.coroutines.Waiter;

final class WaiterHolder {
    public final Waiter waiter;

    public WaiterHolder(Waiter childHandle) {
        this.waiter = childHandle;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + this.waiter + ')';
    }
}
