/*
 * Holds one registry key's current ConfigValue together with a chain of RegistryListener
 * subscribers, and runs the callbacks that tell them about that value. The chain starts at a fixed
 * no-op sentinel, so adding and removing never touch a null head; each notify method walks it from
 * the sentinel, copying the current value into each listener before calling it. setValue only
 * swaps the value; callers choose which notify to run afterwards.
 */
package app.registry;

class RegistryEntry {
    private final RegistryListener listeners;
    private final String key;
    private boolean dirty;
    private ConfigValue value;

    private static class NoOpListener extends RegistryListener {
        private NoOpListener() {
        }

        @Override
        public void onNotify() {
        }
    }

    RegistryEntry(String key, ConfigValue value) {
        // Sentinel head of the chain; it never appears in notifications because each walk starts
        // at its next node.
        this.listeners = new NoOpListener();
        this.key = key;
        this.value = value;
        this.dirty = false;
    }

    RegistryEntry(String key) {
        this.listeners = new NoOpListener();
        this.key = key;
        this.value = new ConfigValue();
        this.dirty = false;
    }

    String getKey() {
        return this.key;
    }

    ConfigValue getValue() {
        return this.value;
    }

    /**
     * Links the listener directly after the sentinel, so the newest listener is notified first,
     * and marks the entry dirty so the next notifyPending visits it. A listener already in some
     * chain makes link throw InvalidStateException.
     */
    void addListener(RegistryListener listener, boolean fire) {
        this.dirty = true;
        listener.link(this.listeners);
        listener.value = this.value;
        listener.onRegister();
        if (fire) {
            listener.onValueChanged();
        }
    }

    /**
     * Returns the value it replaces; listeners are not told until a notify method runs.
     */
    ConfigValue setValue(ConfigValue v) {
        ConfigValue rv = this.value;
        this.value = v;
        return rv;
    }

    /**
     * Returns true when the chain is empty afterwards, even when the listener was not found;
     * onRemove runs only for a found listener and only when fire is set.
     */
    boolean removeListener(RegistryListener listener, boolean fire) {
        RegistryListener sub = this.listeners;
        do {
            sub = sub.next;
            if (sub == null) {
                break;
            }
        } while (sub != listener);
        if (sub != null) {
            sub.unlink();
            if (fire) {
                sub.value = this.value;
                sub.onRemove();
            }
        }
        return this.listeners.next == null;
    }

    boolean hasListeners() {
        return this.listeners.next != null;
    }

    void notifyChanged() {
        RegistryListener sub = this.listeners;
        while (true) {
            sub = sub.next;
            if (sub != null) {
                sub.value = this.value;
                sub.onValueChanged();
            } else {
                return;
            }
        }
    }

    void notifyQuiet() {
        notifyAll(false);
    }

    void notifyAll(boolean dirty) {
        RegistryListener sub = this.listeners;
        while (true) {
            sub = sub.next;
            if (sub != null) {
                sub.value = this.value;
                sub.dirty = dirty;
                sub.onNotify();
            } else {
                return;
            }
        }
    }

    void notifyUnchanged() {
        RegistryListener sub = this.listeners;
        while (true) {
            sub = sub.next;
            if (sub != null) {
                sub.value = this.value;
                sub.onUnchanged();
            } else {
                return;
            }
        }
    }

    /**
     * Runs only after addListener or a listener's true from onPending set the flag; it clears the
     * flag and then ORs in each onPending result, so the entry stays pending while any listener
     * asks for it.
     */
    void notifyPending() {
        if (this.dirty) {
            this.dirty = false;
            RegistryListener sub = this.listeners;
            while (true) {
                sub = sub.next;
                if (sub != null) {
                    sub.value = this.value;
                    sub.dirty = false;
                    this.dirty |= sub.onPending();
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.value.toString());
        sb.append(" subscribers: [");
        RegistryListener sub = this.listeners;
        while (true) {
            sub = sub.next;
            if (sub != null) {
                sb.append(sub);
                if (sub.next != null) {
                    sb.append(',');
                }
            } else {
                sb.append(']');
                return sb.toString();
            }
        }
    }
}
