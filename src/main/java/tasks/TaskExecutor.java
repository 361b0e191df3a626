package tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs short background tasks off the caller's thread.
 */
public abstract class TaskExecutor {
    private static final Executor executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
