/*
 * A cancellable job-backed continuation that completes through tryComplete: a plain value
 * completes it directly, while an exception is first wrapped in ExceptionalCompletion.
 */
package app.coroutines;

import intrinsics.SuspendIntrinsics;

import suspension.Resumable;

final class ImmediateContinuation extends JobBase implements SettableResult {
    public ImmediateContinuation(JobHandle parent) {
        super(true);
        attachParent(parent);
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public Object resumeWithResult(Resumable continuation) {
        // The result comes from awaitInternal with the caller's continuation; getState reads
        // completion separately through getCompletedInternal.
        Object result = awaitInternal(continuation);
        SuspendIntrinsics.suspendedMarker();
        return result;
    }

    @Override
    public Object getState() {
        return getCompletedInternal();
    }

    @Override
    public boolean resumeWithException(Throwable exception) {
        return tryComplete(new ExceptionalCompletion(exception, false, 2, null));
    }

    @Override
    public boolean resumeWithValue(Object obj) {
        return tryComplete(obj);
    }
}
