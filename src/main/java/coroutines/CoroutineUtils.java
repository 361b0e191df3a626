package coroutines;

import app.call.SuspendBlock;

import dispatch.NotificationChannelFactory;

import app.base.Empty;
import app.base.Failures;
import app.base.Outcome;

import async.Resumable;

import coroutinestart.CoroutineStarter;

public abstract class CoroutineUtils {
	/**
	 * Builds a continuation for block and receiver, intercepts it, then starts it with an empty
	 * result. A throw while creating or starting is reported to completion and then rethrown.
	 */
	public static final void startCoroutine(SuspendBlock block, Object receiver, Resumable completion) {
		try {
			Resumable intercepted = CoroutineStarter.intercept(CoroutineStarter.create(block, receiver, completion));
			NotificationChannelFactory.resumeCancellable(intercepted, Outcome.wrap(Empty.INSTANCE));
		} catch (Throwable exception) {
			resumeWithException(completion, exception);
		}
	}

	/**
	 * Same as startCoroutine, but for a continuation that already exists.
	 */
	public static final void startIntercepted(Resumable continuation, Resumable completion) {
		try {
			Resumable intercepted = CoroutineStarter.intercept(continuation);
			NotificationChannelFactory.resumeCancellable(intercepted, Outcome.wrap(Empty.INSTANCE));
		} catch (Throwable exception) {
			resumeWithException(completion, exception);
		}
	}

	// Resumes the completion with the failure, then rethrows the failure.
	private static final void resumeWithException(Resumable completion, Throwable exception) {
		// If resumeWith itself throws, that exception propagates in place of the original one.
		try {
			completion.resumeWith(Outcome.wrap(Failures.create(exception)));
			throw exception;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * This lets checked throwables escape undeclared. It never returns; the return type lets
	 * callers write "throw sneakyThrow(...)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
