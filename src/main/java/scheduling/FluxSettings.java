package scheduling;

import kotlinx.coroutines.scheduling.TasksKt;

/**
 * Pool settings of the default scheduler, as the coroutine library reads them from its system
 * properties, and the label of a task's blocking flag.
 */
abstract class FluxSettings {
    static final int CORE_POOL_SIZE = TasksKt.CORE_POOL_SIZE;
    static final int MAX_POOL_SIZE = TasksKt.MAX_POOL_SIZE;
    static final long IDLE_TIME_NANOS = TasksKt.IDLE_WORKER_KEEP_ALIVE_NS;
    static final String SCHEDULER_NAME = TasksKt.DEFAULT_SCHEDULER_NAME;

    static String formatFlag(boolean blocking) {
        return blocking ? "Blocking" : "Non-blocking";
    }
}
