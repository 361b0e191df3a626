/*
 * Exercises both message queues over one HttpTransport. A reliable message put in a
 * PersistentMessageQueue is still pending in a queue built afterwards on the same channel, and is
 * not stored twice when enqueued again under the same id. A VolatileMessageQueue spaces a failed
 * request's attempts by the retry delay until no attempt is left.
 */
package app.http2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import app.store.Observer;
import app.task.TaskId;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {
    private HttpTransport transport;
    private Observer channel;

    @Before
    public void init() {
        AcornManager.init(RuntimeEnvironment.getApplication());
        transport = new HttpTransport(1);
        // The channel is the library location opened for TaskId.HTTP1, cast to Observer as both
        // queue constructors take it.
        channel = (Observer) LibraryLoader.getLibrary().openLocation(TaskId.HTTP1);
    }

    @Test
    public void aPersistentMessageSurvivesANewQueueAndIsStoredOnce() {
        HttpMessage report = new HttpMessage("/A/j/pe/rep/e1/a?ts=1");
        report.setMethodPost();
        report.setStringEntity("{\"edrs\":{}}");
        report.setReliable(true);
        // The queue object is discarded at once, so anything the restarted queue counts must have
        // been persisted under id 42.
        new PersistentMessageQueue(transport, channel).enqueue(42L, report, 20000, 3);

        PersistentMessageQueue restarted = new PersistentMessageQueue(transport, channel);
        assertEquals(1, restarted.pendingCount());
        // Enqueuing id 42 again leaves the count at 1.
        restarted.enqueue(42L, report, 20000, 3);
        assertEquals(1, restarted.pendingCount());
    }

    @Test
    public void aFailedRequestWaitsTheRetryDelayUntilItsAttemptsAreUsed() {
        VolatileMessageQueue queue = new VolatileMessageQueue(transport, channel);
        HttpRequest request = new HttpRequest("https://localhost/K/j/ce/ping/e1", 1, 7L, new HttpMessage(), 20000, 2);
        RetryPolicy policy = request.getTimer();
        assertTrue(policy.isReady());
        request.markSent();
        assertFalse("not while the request is out", policy.isReady());

        // A failure with attempts left returns true and holds the request back for
        // RETRY_DELAY_MILLIS on the shadowed system clock, which advanceBy moves forward without
        // real waiting.
        assertTrue(queue.shouldRetry(request));
        assertFalse(policy.isReady());
        ShadowSystemClock.advanceBy(Duration.ofMillis(RetryPolicy.RETRY_DELAY_MILLIS));
        assertTrue(policy.isReady());
        assertTrue(policy.isValid());

        // The request was built with 2 as its last argument; this second failure is its last
        // attempt, so it is not retried and its policy turns invalid.
        assertFalse("the last attempt failed", queue.shouldRetry(request));
        assertFalse(policy.isValid());
    }
}
