/*
 * Starts Kotlin coroutines through the dispatcher in their context. Any failure during the start
 * becomes a failed resumption of the completion, followed by a rethrow.
 */
package coroutines;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineUtils {
	public static final void startCoroutine(Function2 block, Object receiver, Continuation completion) {
		try {
			// The coroutine is built without interception and then wrapped, so
			// resumeCancellableWith dispatches its first step through the context's dispatcher and
			// honours cancellation.
			Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
			DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
		} catch (Throwable exception) {
			resumeWithException(completion, exception);
		}
	}

	public static final void startIntercepted(Continuation continuation, Continuation completion) {
		try {
			Continuation intercepted = IntrinsicsKt.intercepted(continuation);
			DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
		} catch (Throwable exception) {
			resumeWithException(completion, exception);
		}
	}

	// Resumes the completion with the failure, then rethrows the failure.
	private static final void resumeWithException(Continuation completion, Throwable exception) {
		try {
			completion.resumeWith(ResultKt.createFailure(exception));
			throw exception;
		} catch (Throwable thrown) {
			// If resumeWith itself throws, that exception is rethrown in place of the original
			// one.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * The unchecked cast lets a checked exception escape without a throws clause. The
	 * RuntimeException return type only lets callers write throw, since the method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
