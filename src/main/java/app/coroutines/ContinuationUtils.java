/*
 * Creates settable continuations bound to a parent job and completes them from a result object,
 * sending a failure to resumeWithException and any other value to resumeWithValue.
 */
package app.coroutines;

import results.Results;

public abstract class ContinuationUtils {
    public static final SettableResult createContinuation(JobHandle parent) {
        return new ImmediateContinuation(parent);
    }

    public static SettableResult createContinuationDefault(JobHandle parent, int i, Object obj) {
        // Bit 0 of i drops the given parent, so createContinuationDefault(p, 1, null) behaves as
        // createContinuation(null).
        if ((i & 1) != 0) {
            parent = null;
        }
        return createContinuation(parent);
    }

    public static final boolean resumeWith(SettableResult result, Object value) {
        Throwable exceptionOrNull = Results.exceptionOrNull(value);
        if (exceptionOrNull == null) {
            return result.resumeWithValue(value);
        }
        return result.resumeWithException(exceptionOrNull);
    }
}
