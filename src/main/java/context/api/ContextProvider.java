package context.api;

import x6.CoroutineContext;

public interface ContextProvider {
    /**
     * Implementations return the CoroutineContext that callers should run work in.
     */
    CoroutineContext getContext();
}
