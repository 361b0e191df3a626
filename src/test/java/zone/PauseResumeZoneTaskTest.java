/*
 * Runs PauseResumeZoneTask against Robolectric's shadow clock, with the pause and resume timers
 * shortened to 60 s and 30 s in persisted values. It moves the clock forward, changes
 * drivingState, and polls AcornManager.isTaskActive until it equals the expected value.
 */
package zone;

import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import app.registry.PersistedValue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeZoneTaskTest {

    /** Lets the timers run for the given time, then waits for detection to reach the state. */
    private static boolean pausedAfter(AcornManager acorn, long millis, boolean paused) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        // Polls up to 100 times, 20 ms apart (about 2 s), for the task to react to the advanced
        // clock.
        for (int i = 0; i < 100 && acorn.isTaskActive() != paused; i++) {
            Thread.sleep(20);
        }
        return acorn.isTaskActive() == paused;
    }

    @Test
    public void thePauseTimerPausesDetectionWhileNotDrivingAndDrivingResumesIt() throws Exception {
        AcornManager acorn = AcornManager.init(RuntimeEnvironment.getApplication());
        // The pause timer is cut from its default of 1 200 000 ms to 60 000 ms.
        new PersistedValue("pauseResumeZoneTimer", 1200000).setValue(60000);
        new PersistedValue("resumeResumeZoneTimer", 180000).setValue(30000);
        new PersistedValue("drivingState", 0).setValue(2);
        PauseResumeZoneTask task = new PauseResumeZoneTask(acorn);
        assertTrue(task.isOpen());
        assertTrue(task.activate());

        // At 59 000 ms the 60 000 ms pause timer has not yet expired; another 2 000 ms (61 000 in
        // all) passes it.
        assertTrue("resumed until the pause timer expires", pausedAfter(acorn, 59000, false));
        assertTrue("paused once it expires", pausedAfter(acorn, 2000, true));

        new PersistedValue("drivingState", 0).setValue(1);
        assertTrue("driving resumes detection", pausedAfter(acorn, 0, false));
        // 31 000 ms is beyond the 30 000 ms resume timer, yet detection must stay resumed while
        // drivingState is 1.
        assertTrue("the resume timer keeps it resumed while driving", pausedAfter(acorn, 31000, false));
        task.close(false);
    }
}
