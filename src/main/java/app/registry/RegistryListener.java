/*
 * Base for callbacks on one registry entry; each instance is also a node of a doubly linked chain
 * that RegistryEntry walks, and every callback except onNotify defaults to doing nothing and
 * returning false.
 */
package app.registry;

import app.base.InvalidStateException;

public abstract class RegistryListener {
    boolean dirty;
    RegistryListener next;
    RegistryListener previous;
    String tag;
    String key;
    ConfigValue value;

    // Inserts this node directly after the given one in the listener chain.
    void link(RegistryListener sub) {
        // A node with either link set is already in a chain, and linking it again throws.
        if (this.next == null && this.previous == null) {
            this.previous = sub;
            this.next = sub.next;
            if (this.next != null) {
                this.next.previous = this;
            }
            sub.next = this;
            return;
        }
        throw new InvalidStateException();
    }

    protected ConfigValue getValue() {
        return this.value;
    }

    public boolean onValueChanged() {
        return false;
    }

    public boolean onRegister() {
        return false;
    }

    public boolean onUnchanged() {
        return false;
    }

    public boolean onRemove() {
        return false;
    }

    public abstract void onNotify();

    public boolean onPending() {
        return false;
    }

    /**
     * Clearing both links afterwards lets the same listener be linked again.
     */
    void unlink() {
        if (this.previous != null) {
            this.previous.next = this.next;
        }
        if (this.next != null) {
            this.next.previous = this.previous;
        }
        this.previous = null;
        this.next = null;
    }
}
