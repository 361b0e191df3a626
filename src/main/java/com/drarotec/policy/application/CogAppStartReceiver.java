/*
 * Keeps the service layer running by sending several triggers down one restart path. Boot
 * broadcasts, a five-minute repeating alarm and explicit RESTART_SERVICE broadcasts all reach
 * onMAMReceive, which schedules CogAcornServiceStarterJobService when a restart is due. The static
 * alarmScheduled flag records whether this process has set the alarm. The start and cancel methods
 * build the same PendingIntent, so a cancel finds the alarm that was set.
 */
package com.drarotec.policy.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import intents.PendingIntentFactory;
import activity.moving.AppRunTracker;

public class CogAppStartReceiver extends MAMBroadcastReceiver
{
    /**
     * 5 * 60 * 1000 = 300000 ms, which is both the delay to the first alarm and the repeat period.
     */
    private static final int TIME_INTERVAL = 5 * 60 * 1000;
    /**
     * Static and not stored anywhere, so it starts false in every new process, including after a
     * reboot.
     */
    private static boolean alarmScheduled;

    private static PendingIntent buildAlarmIntent(Context context)
    {
        Intent intent = new Intent();
        intent.setAction("com.cogosense.action.TIMED_RESTART_SERVICE");
        intent.setComponent(new ComponentName(context, CogAppStartReceiver.class));
        // Start and cancel both build the intent here, so request code, action and component match
        // and AlarmManager.cancel finds the alarm that setInexactRepeating set.
        return PendingIntentFactory.getBroadcast(context, 898989, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void scheduleRestartJob(Context context)
    {
        Log.i("COGO", "scheduling a job to launch the Acorn service");
        // Id 1 lies outside the 1000 to 2000 range given to WorkManager, so the two never share an
        // id. Scheduling again with the same id replaces a pending restart job rather than adding
        // a second one.
        int jobId = 1;
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName jobService = new ComponentName(context, CogAcornServiceStarterJobService.class);
        // A zero override deadline lets the job run as soon as the scheduler allows, with no
        // constraints. setPersisted asks for the job to survive a reboot.
        JobInfo.Builder b = new JobInfo.Builder(jobId, jobService).setOverrideDeadline(0).setPersisted(true);
        jobScheduler.schedule(b.build());
    }

    public static void startRepeatingAlarm(Context context)
    {
        Context appContext = context.getApplicationContext();
        if (!alarmScheduled) {
            Log.i("COGO", "scheduling a repeating alarm to monitor the Acorn service");
            alarmScheduled = true;
            AlarmManager alarm = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TIME_INTERVAL, TIME_INTERVAL, buildAlarmIntent(appContext));
        }
    }

    public static void cancelRepeatingAlarm(Context context)
    {
        Context appContext = context.getApplicationContext();
        if (alarmScheduled) {
            Log.i("COGO", "stopping the repeating alarm that monitors the Acorn service");
            alarmScheduled = false;
        }
        // Cancelled whatever the flag says: an alarm set by an earlier process outlives it.
        AlarmManager alarm = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(buildAlarmIntent(appContext));
    }

    @Override
    public void onMAMReceive(Context context, Intent intent)
    {
        boolean restart = false;
        final String action = intent.getAction();
        if (action == null) return;

        switch (action) {
            case "android.intent.action.QUICKBOOT_POWERON":
            case "com.htc.intent.action.QUICKBOOT_POWERON":
            case Intent.ACTION_BOOT_COMPLETED:
                Log.i("COGO", "got power on event, restarting periodic alarm");
                // Alarms do not survive a reboot, so the repeating alarm is set again here
                // whatever the MARE preference holds.
                CogAppStartReceiver.startRepeatingAlarm(context);
                AppRunTracker.getInstance(context.getApplicationContext()).markPoweredOff();
                restart = true;
                break;
            case "com.cogosense.action.TIMED_RESTART_SERVICE":
                Log.i("COGO", "got periodic timed restart event");
                // The periodic alarm restarts only when the active service is found not running,
                // so a running service is left alone.
                if (!ServiceLauncher.isActiveServiceRunning(context)) {
                    restart = true;
                }
                break;
            case "com.cogosense.action.RESTART_SERVICE":
                Log.i("COGO", "got immediate restart event");
                restart = true;
                break;                
        }

        if (restart) {
            Log.i("COGO", "initiating service restart");
            scheduleRestartJob(context);
        }
    }
}
