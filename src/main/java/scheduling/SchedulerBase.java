/*
 * Stores pool settings, builds one CoroutineScheduler from them and routes every dispatch to it.
 * The plain dispatch paths mark tasks as non-blocking. dispatchTask lets a caller such as
 * IoScheduler choose the blocking and tail-dispatch flags.
 */
package scheduling;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.scheduling.CoroutineScheduler;
import java.util.concurrent.Executor;
import kotlin.coroutines.CoroutineContext;

/**
 * Dispatcher that runs its tasks on a CoroutineScheduler
 */
public abstract class SchedulerBase extends ExecutorCoroutineDispatcher {

    private final int corePoolSize;
    private final int maxPoolSize;
    private final long idleTimeNanos;
    private final String schedulerName;

    private CoroutineScheduler scheduler;
    public SchedulerBase(int corePoolSize, int maxPoolSize, long idleTimeNanos, String schedulerName) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.idleTimeNanos = idleTimeNanos;
        this.schedulerName = schedulerName;
        // Must come after the four field assignments, because createScheduler reads those fields.
        scheduler = createScheduler();
    }

    private final CoroutineScheduler createScheduler() {
        return new CoroutineScheduler(corePoolSize, maxPoolSize, idleTimeNanos, schedulerName);
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        scheduler.dispatch(block, false, false);
    }

    @Override
    public void dispatchYield(CoroutineContext context, Runnable block) {
        // The third argument requests tail dispatch, which is the only difference from dispatch.
        scheduler.dispatch(block, false, true);
    }

    @Override
    public Executor getExecutor() {
        // Exposes the scheduler itself as the Executor, so executor submissions run on the same
        // workers.
        return scheduler;
    }

    public final void dispatchTask(Runnable block, boolean blocking, boolean tailDispatch) {
         scheduler.dispatch(block, blocking, tailDispatch);
    }
}
