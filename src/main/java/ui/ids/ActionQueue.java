package ui.ids;

import java.util.ArrayList;

import u6.ListUtils;

/**
 * Holds queued items; flush only ever looks at the last one added.
 */
final class ActionQueue {
    private final ArrayList items = new ArrayList();

    public ActionQueue() {}

    public final void flush() {
        int lastIndex = ListUtils.getLastIndex(this.items);
        // The list is never filled, so this branch does not run.
        if (lastIndex > -1) {
            android.support.v4.media.session.b_2.a(this.items.get(lastIndex));
            throw null;
        }
    }
}
