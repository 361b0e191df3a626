/*
 * Helpers for getting a main coroutine dispatcher from a factory. dispatchSafely asks the factory
 * to create one; if creation throws, it passes the throwable and the factory's error hint to
 * throwOrMissing, which rethrows it unchecked. With no cause, throwOrMissing raises the
 * missing-dispatcher IllegalStateException instead, so it never returns normally.
 * isMissingDispatcher tests whether a dispatcher's immediate form is a MissingMainDispatcher.
 */
package dispatch;

import kotlin.KotlinNothingValueException;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.internal.MainDispatcherFactory;

import java.util.List;

public abstract class MainDispatchersKt {
    static final MissingMainDispatcher throwOrMissing(Throwable cause, String str) {
        try {
            if (cause != null) {
                throw cause;
            }
            missingDispatcherError();
            // Never reached, because missingDispatcherError always throws; it only gives the path
            // a terminating throw.
            throw new KotlinNothingValueException();
        } catch (Throwable t) {
            // The exception thrown on the path above also lands here, so every outcome leaves
            // through sneakyThrow with its original type.
            throw sneakyThrow(t);
        }
    }

    static MissingMainDispatcher throwOrMissing$default(Throwable cause, String str, int mask, Object unused) {
        // Bit 1 of mask turns cause into null and bit 2 turns str into null; e.g. mask 3 calls
        // throwOrMissing(null, null), which throws the missing-dispatcher error.
        return throwOrMissing((mask & 1) != 0 ? null : cause, (mask & 2) != 0 ? null : str);
    }

    public static final boolean isMissingDispatcher(MainCoroutineDispatcher $this$isMissingDispatcher) {
        return $this$isMissingDispatcher.getImmediate() instanceof MissingMainDispatcher;
    }

    public static final Void missingDispatcherError() {
        throw new IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
    }

    public static final MainCoroutineDispatcher dispatchSafely(MainDispatcherFactory $this$dispatchSafely, List list) {
        try {
            return $this$dispatchSafely.createDispatcher(list);
        } catch (Throwable cause) {
            return throwOrMissing(cause, $this$dispatchSafely.hintOnError());
        }
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so the cast is not checked at runtime and a checked exception
        // passes through unchanged.
        throw (T) thrown;
    }
}
