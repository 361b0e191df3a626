package channels;

import coroutines.ChildHandle;

final class WaiterHolder {
    public final ChildHandle waiter;

    public WaiterHolder(ChildHandle childHandle) {
        this.waiter = childHandle;
    }

    @Override
    public String toString() {
        // Prints the held ChildHandle inside a WaiterEB(...) label.
        return "WaiterEB(" + this.waiter + ')';
    }
}
