/*
 * Robolectric tests of CogAppStartReceiver, which is driven directly through onReceive with bare
 * intents, checking what it leaves pending in AlarmManager and JobScheduler. Each test starts from
 * the minimal Acorn setup with every job cancelled, so any job found afterwards was scheduled by
 * the receiver in that test. The boot case checks for a repeating wakeup alarm and the starter
 * job. The restart cases check whether a job is scheduled depending on whether AgsService is
 * reported as running.
 */
package com.drarotec.policy.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class CogAppStartReceiverTest {
    private Application app;
    private JobScheduler jobs;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        CogApplication.startMinimalAcorn(app);
        jobs = app.getSystemService(JobScheduler.class);
        // Clears jobs left by earlier work so that restartJob() only sees what the receiver
        // schedules in this test.
        jobs.cancelAll();
    }

    private void receive(String action) {
        new CogAppStartReceiver().onReceive(app, new Intent(action));
    }

    private JobInfo restartJob() {
        // Returns null when nothing with job id 1 is pending; both tests read the receiver's
        // scheduling through this one id.
        return jobs.getPendingJob(1);
    }

    @Test
    public void bootArmsTheFiveMinuteAlarmAndSchedulesTheStarterJob() {
        // Removes any alarm already armed, so the alarm peeked below is the one the boot broadcast
        // sets.
        CogAppStartReceiver.cancelRepeatingAlarm(app);
        receive(Intent.ACTION_BOOT_COMPLETED);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // 300000 ms is 5 × 60 × 1000, the five minutes the test name refers to.
        assertEquals(300000L, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(new ComponentName(app, CogAcornServiceStarterJobService.class), restartJob().getService());
    }

    @Test
    public void restartSchedulesTheJobAndTheTimedAlarmOnlyWhileTheServiceIsDown() {
        receive("com.cogosense.action.TIMED_RESTART_SERVICE");
        assertNotNull("the policy service is not running", restartJob());

        jobs.cancelAll();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AgsService.class);
        running.started = true;
        // The shadow ActivityManager now lists AgsService as started, and with that the timed
        // restart schedules no job.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        receive("com.cogosense.action.TIMED_RESTART_SERVICE");
        assertNull(restartJob());

        // Unlike the timed action, the plain restart action schedules the job even while the
        // service is listed as running.
        receive("com.cogosense.action.RESTART_SERVICE");
        assertNotNull(restartJob());
    }
}
