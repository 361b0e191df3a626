/*
 * Supplies the IO dispatcher, a main-thread executor and a guarded background executor; dispatch
 * runs work on the background executor.
 */
package app.dispatch;

import kotlinx.coroutines.CoroutineDispatcher;

import java.util.concurrent.Executor;

public interface DispatcherProvider {
    CoroutineDispatcher getIoDispatcher();

    Executor getMainExecutor();

    GuardedExecutor getBackgroundExecutor();

    default void dispatch(Runnable runnable) {
        getBackgroundExecutor().execute(runnable);
    }
}
