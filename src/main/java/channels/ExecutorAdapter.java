package channels;

import coroutines.ChildHandle;
import coroutines.ParentHandle;
import dispatch.Segment;

final class ExecutorAdapter implements ChildHandle {
    public final ParentHandle executor;

    public ExecutorAdapter(ParentHandle parentHandle) {
        this.executor = parentHandle;
    }

    @Override
    public void invoke(Segment segment, int index) {
        // Segment and index go unchanged to the wrapped ParentHandle.
        this.executor.invoke(segment, index);
    }
}
