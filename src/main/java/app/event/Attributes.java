/*
 * Collects permission states keyed by name in a map that this class owns; the package-private
 * getter hands out that same map.
 */
package app.event;

import app.messages.PermissionState;
import app.task.Message2;
import java.util.HashMap;

public class Attributes extends Message2 {
    private final HashMap attributes = new HashMap();

    public void put(String name, PermissionState state) {
        // Uses HashMap semantics, so putting a name that is already present replaces its earlier
        // state.
        this.attributes.put(name, state);
    }

    /**
     * Returns the live map itself, so callers see later puts and can change its entries.
     */
    HashMap getAttributes() {
        return this.attributes;
    }

    public Attributes(PermissionState state, String name) {
        this.attributes.put(name, state);
    }

    public Attributes() {
        // do nothing
    }
}
