/*
 * Dispatcher for blocking work that owns no threads of its own. Every task goes to the
 * DefaultScheduler singleton's pool with the blocking flag set, so both dispatchers share one set
 * of workers.
 */
package scheduling;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.LimitedDispatcherKt;
import kotlin.coroutines.CoroutineContext;

/**
 * Dispatcher for blocking tasks, run on the default scheduler
 */
final class IoScheduler extends CoroutineDispatcher {
    public final static IoScheduler INSTANCE;

    private IoScheduler() {

    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        DefaultScheduler.INSTANCE.dispatchTask(block, true, false);
    }

    @Override
    public void dispatchYield(CoroutineContext context, Runnable block) {
        // Same as dispatch, but with tail dispatch requested.
        DefaultScheduler.INSTANCE.dispatchTask(block, true, true);
    }

    @Override
    public CoroutineDispatcher limitedParallelism(int parallelism, String name) {
        LimitedDispatcherKt.checkParallelism(parallelism);
        // The threshold here is the maximum pool size, whereas DefaultScheduler uses the core pool
        // size.
        if (parallelism >= FluxSettings.MAX_POOL_SIZE) return LimitedDispatcherKt.namedOrThis(
            this, name);
        return super.limitedParallelism(parallelism, name);
    }

    @Override
    public String toString() {
        return "Dispatchers.IO";
    }

    static {
        INSTANCE = new IoScheduler();
    }
}
