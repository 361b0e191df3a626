/*
 * Supplies a Kotlin coroutine context to the code that needs one.
 */
package context.api;

import kotlin.coroutines.CoroutineContext;

public interface ContextProvider {
    CoroutineContext getContext();
}
