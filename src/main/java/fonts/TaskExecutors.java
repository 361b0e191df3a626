/*
 * Builds the executors used for font loading and the helpers that run work on them.
 * createDefaultExecutor makes a single-thread pool whose threads set their own priority, and
 * executeWithCallback runs a Callable on an executor and posts its result, or null on failure, to
 * a handler. runWithTimeout waits a bounded time for a result, and createHandlerExecutor adapts a
 * Handler to the Executor interface.
 */
package fonts;

import android.os.Handler;
import android.os.Process;
import androidx.core.util.Consumer;
import androidx.core.util.Preconditions;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class TaskExecutors {

    static ThreadPoolExecutor createDefaultExecutor(String name, int priority, int keepAliveTime) {
        TimeUnit unit = TimeUnit.MILLISECONDS;
        PriorityThreadFactory factory = new PriorityThreadFactory(name, priority);
        LinkedBlockingDeque queue = new LinkedBlockingDeque();

        // With core size 0, a maximum of one thread and an unbounded queue, tasks run one at a
        // time in submission order and the pool never grows. The idle thread exits after
        // keepAliveTime milliseconds, and allowCoreThreadTimeOut throws IllegalArgumentException
        // unless keepAliveTime is positive.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepAliveTime, unit, queue, factory);
        executor.allowCoreThreadTimeOut(true);

        return executor;
    }

    private static class PriorityThreadFactory implements ThreadFactory {

        private String threadName;
        private int priority;

        PriorityThreadFactory(String threadName, int priority) {
            this.threadName = threadName;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new PriorityThreadFactory.PriorityThread(r, threadName, priority);
        }

        private static class PriorityThread extends Thread {

            private final int threadPriority;

            PriorityThread(Runnable target, String name, int priority) {
                super(target, name);
                threadPriority = priority;
            }

            @Override
            public void run() {
                // Set inside run because Process.setThreadPriority applies to the calling thread,
                // so it must execute on the new thread itself.
                Process.setThreadPriority(threadPriority);
                super.run();
            }
        }
    }

    static Executor createHandlerExecutor(Handler handler) {
        return new HandlerExecutor(handler);
    }

    private static class HandlerExecutor implements Executor {
        private final Handler handler;

        HandlerExecutor(Handler handler) {
            this.handler = (Handler) Preconditions.checkNotNull(handler);
        }

        public void execute(Runnable command) {
            // Handler.post returns false when its looper is quitting, and that is turned into
            // RejectedExecutionException so callers see a standard executor failure.
            if (!handler.post((Runnable) Preconditions.checkNotNull(command))) {
                throw new RejectedExecutionException(handler + " is shutting down");
            }
        }
    }

    static void executeWithCallback(Executor executor, Callable callable, Consumer callback) {
        // The handler is obtained on the calling thread, before the task is queued.
        Handler handler = MainThreadHandler.get();
        executor.execute(new CallbackRunnable(handler, callable, callback));
    }

    private static class CallbackRunnable implements Runnable {
        private Callable callable;
        private Consumer callback;
        private Handler handler;

        CallbackRunnable(Handler handler, Callable callable, Consumer callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        public void run() {
            Object result = null;
            try {
                // Only Exception subclasses are caught here; an Error thrown by the callable
                // propagates and nothing is posted.
                result = callable.call();
            } catch (Exception ex) {}
            // a failed call delivers null to the callback
            final Consumer consumer = callback;
            final Object finalResult = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    consumer.accept(finalResult);
                }
            });
        }
    }

    static Object runWithTimeout(ExecutorService executor, Callable callable, int timeoutMs) throws InterruptedException {
        Object result;
        try {
            Future future = executor.submit(callable);
            try {
                // The outer catch passes every throwable through unchanged, so callers see a
                // RuntimeException wrapping a task failure, or an InterruptedException for
                // interruption or timeout. On timeout the future is not cancelled.
                result = future.get((long)timeoutMs, TimeUnit.MILLISECONDS);
            } catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            } catch (InterruptedException ex) {
                throw ex;
            } catch (TimeoutException ex) {
                throw new InterruptedException("timeout");
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
        return result;
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts throwing a
        // checked exception here; the cast is erased and never fails, and the RuntimeException
        // return type lets callers write throw.
        throw (T) throwable;
    }
}
