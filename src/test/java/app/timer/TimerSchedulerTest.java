/*
 * Checks that TimerScheduler fires a scheduled TaskTimer once its delay has passed on
 * Robolectric's shadow clock: never early, only once, and never after remove. Time is moved with
 * ShadowSystemClock.advanceBy, and short real sleeps give the scheduler's thread a chance to
 * react.
 */
package app.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import app.task.TaskTimer;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TimerSchedulerTest {

    static class CountingTimer extends TaskTimer {
        final AtomicInteger fired = new AtomicInteger();
        /**
         * Lets the test wait for the first expiry without a fixed sleep, while fired counts every
         * expiry.
         */
        final CountDownLatch firedOnce = new CountDownLatch(1);

        CountingTimer(String name) {
            super(name);
        }

        @Override
        public boolean onExpired() {
            fired.incrementAndGet();
            firedOnce.countDown();
            // Returns true, yet the test still expects no second expiry after a further 5000 ms.
            return true;
        }
    }

    @Before
    public void start() {
        AcornManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void timerFiresOnceAfterItsDelayAndNotAfterCancel() throws Exception {
        TimerScheduler scheduler = TimerScheduler.getInstance();
        CountingTimer kept = new CountingTimer("kept");
        CountingTimer cancelled = new CountingTimer("cancelled");
        scheduler.schedule(kept, 1000);
        scheduler.schedule(cancelled, 1000);
        // remove returns true for a timer that is still pending and marks it cancelled, as the
        // last assertion checks.
        assertTrue(scheduler.remove(cancelled));

        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        Thread.sleep(100);
        // Only 500 of the 1000 ms have passed on the shadow clock, and the 100 ms of real time
        // gave the scheduler a chance to fire too early.
        assertEquals("not before its delay", 0, kept.fired.get());

        // The shadow clock now stands at 500 + 600 = 1100 ms, past the 1000 ms delay.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertTrue(kept.firedOnce.await(5, TimeUnit.SECONDS));
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        Thread.sleep(200);
        assertEquals(1, kept.fired.get());
        assertEquals(0, cancelled.fired.get());
        assertTrue(cancelled.isCancelled());
    }
}
