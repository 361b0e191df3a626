/*
 * A job attached to a parent at construction whose cancellation status is fixed at that moment by
 * walking the parent chain; it always reports itself cancellable.
 */
package app.coroutines;

public class ParentAwareContinuation extends JobBase implements SettableJob {
    private final boolean cancelledByParent;

    public ParentAwareContinuation(JobHandle parent) {
        super(true);
        attachParent(parent);
        // Captured once, after attachParent, because the walk reads the parent link that call
        // sets; isCancelled returns this snapshot and never walks the chain again.
        this.cancelledByParent = checkParentCancelled();
    }

    // Walks up the chain of parent jobs and reports whether any of them is cancelled.
    private final boolean checkParentCancelled() {
        ParentLink link = getParentLink();
        LinkNode node;
        if (link instanceof ChildLink) {
            node = (ChildLink) link;
        } else {
            node = null;
        }
        if (node != null) {
            JobBase job = node.getOwner();
            if (job != null) {
                do {
                    if (job.isCancelled()) {
                        return true;
                    }
                    ParentLink parentLink = job.getParentLink();
                    LinkNode parentNode;
                    if (parentLink instanceof ChildLink) {
                        parentNode = (ChildLink) parentLink;
                    } else {
                        parentNode = null;
                    }
                    // A job whose parent link is not a ChildLink ends the walk as not cancelled;
                    // the loop also stops when a link has no owner.
                    if (parentNode == null) {
                        return false;
                    }
                    job = parentNode.getOwner();
                } while (job != null);
            }
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelledByParent;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }
}
