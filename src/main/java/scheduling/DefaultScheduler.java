/*
 * Singleton coroutine dispatcher backed by a CoroutineScheduler sized from FluxSettings. It is
 * created once in the static initializer and cannot be closed.
 */
package scheduling;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.LimitedDispatcherKt;

/**
 *  Default instance of coroutine dispatcher
 */
public final class DefaultScheduler extends SchedulerBase {
    public final static DefaultScheduler INSTANCE;
    private DefaultScheduler() {
        super(FluxSettings.CORE_POOL_SIZE, FluxSettings.MAX_POOL_SIZE,
                FluxSettings.IDLE_TIME_NANOS, FluxSettings.SCHEDULER_NAME);
    }

    @Override
    public CoroutineDispatcher limitedParallelism(int parallelism, String name) {
        LimitedDispatcherKt.checkParallelism(parallelism);
        // A limit at or above the core pool size cannot restrict this dispatcher further, so it
        // returns itself or a named wrapper instead of a limited view.
        if (parallelism >= FluxSettings.CORE_POOL_SIZE) return LimitedDispatcherKt.namedOrThis(
                this, name);
        return super.limitedParallelism(parallelism, name);
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public String toString() {
        return "Dispatchers.Default";
    }

    static {
        INSTANCE = new DefaultScheduler();
    }
}
