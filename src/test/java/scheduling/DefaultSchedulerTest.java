/*
 * Plain JUnit tests, driven through the Java API of kotlinx coroutines, that DefaultScheduler runs
 * a launched coroutine and its completion on threads named after FluxSettings.SCHEDULER_NAME. They
 * also check that IoScheduler dispatches work onto those same worker threads.
 */
package scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.Job;

import org.junit.Test;

public class DefaultSchedulerTest {

    @Test
    public void delayedTaskRunsOnceOnSchedulerWorker() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        AtomicReference<String> thread = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        long start = System.nanoTime();

        // The lambda is the coroutine body called through its Java interface; returning the result
        // of delay lets it suspend for 50 ms.
        Job job = BuildersKt.launch(CoroutineScopeKt.CoroutineScope(DefaultScheduler.INSTANCE), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, (scope, continuation) -> {
                    runs.incrementAndGet();
                    return DelayKt.delay(50, continuation);
                });
        // Records the thread the job finished on and releases the latch; a 5 second wait bounds
        // the test if it never completes.
        job.invokeOnCompletion(cause -> {
            thread.set(Thread.currentThread().getName());
            done.countDown();
            return Unit.INSTANCE;
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The elapsed time covers the 50 ms delay, and the body ran just once despite suspending.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));
        assertEquals(1, runs.get());
        assertTrue(thread.get(), thread.get().startsWith(FluxSettings.SCHEDULER_NAME + "-worker"));
    }

    @Test
    public void ioTasksShareTheDefaultWorkers() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> thread = new AtomicReference<>();
        // dispatch hands the Runnable straight to the scheduler, with no coroutine around it.
        IoScheduler.INSTANCE.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
            thread.set(Thread.currentThread().getName());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(thread.get().startsWith(FluxSettings.SCHEDULER_NAME + "-worker"));
        // The IO scheduler still names itself Dispatchers.IO, even though it runs on the default
        // workers.
        assertEquals("Dispatchers.IO", IoScheduler.INSTANCE.toString());
    }
}
