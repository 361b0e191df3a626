/*
 * Checks how a newly built AppRunTracker reports the previous run's exit reason. A crash record
 * from the platform is reported as CRASH. Once the shared exit detector has recorded EXIT_SELF,
 * that recorded stop is reported instead, while the detector's own exit info still shows the
 * crash.
 */
package activity.moving;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import app.registry.PersistedValue;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRunTrackerTest {

    /** A new tracker as the next process start builds it. */
    private static AppRunTracker nextRun(Context context) throws Exception {
        // Reflection reaches the Context constructor, so each call yields a tracker built afresh,
        // as at a process start.
        Constructor<AppRunTracker> start = AppRunTracker.class.getDeclaredConstructor(Context.class);
        start.setAccessible(true);
        return start.newInstance(context);
    }

    @Test
    public void aCrashIsReportedUnlessTheRunRecordedANormalStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AcornManager.init(app);
        // Clears any detector left in the static field by an earlier test before the first lookup.
        ExitDetectorFactory.detector = null;
        // Stores a process start time of 1000 under processStartedAt before any tracker is built.
        new PersistedValue("processStartedAt", 0L).setLong(1000L);
        // Robolectric's ActivityManager shadow gets one exit record for this package, pid 4242,
        // reason REASON_CRASH.
        shadowOf(app.getSystemService(ActivityManager.class))
                .addApplicationExitInfo(app.getPackageName(), 4242, ApplicationExitInfo.REASON_CRASH, 0);

        assertEquals(ExitReason.CRASH, nextRun(app).buildRunSummary().getExitReason());

        // Records EXIT_SELF through the same detector the next tracker consults, so the normal
        // stop takes precedence over the platform's crash record without replacing it.
        ExitDetectorFactory.getExitDetector(app).recordExitReason(ExitReason.EXIT_SELF);
        assertEquals(ExitReason.EXIT_SELF, nextRun(app).buildRunSummary().getExitReason());
        assertEquals(ExitReason.CRASH, ExitDetectorFactory.getExitDetector(app).getExitInfo().reason);
    }
}
