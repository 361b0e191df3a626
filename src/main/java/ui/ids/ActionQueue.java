package ui.ids;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * Holds queued items; flush only ever looks at the last one added.
 */
final class ActionQueue {
    private final ArrayList items = new ArrayList();

    public ActionQueue() {}

    public final void flush() {
        int lastIndex = CollectionsKt.getLastIndex(this.items);
        // The list is never filled, so this branch does not run.
        if (lastIndex > -1) {
            this.items.get(lastIndex);
            throw null;
        }
    }
}
