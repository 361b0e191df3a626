/*
 * Runs as a scheduled job that starts the service layer through CogApplication.initAcorn and
 * finishes at once. If the system stops the job early, it broadcasts RESTART_SERVICE to
 * CogAppStartReceiver, which schedules this job again.
 */
package com.drarotec.policy.application;

import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.microsoft.intune.mam.client.app.job.MAMJobService;

public class CogAcornServiceStarterJobService extends MAMJobService
{
    public CogAcornServiceStarterJobService()
    {
        // the configured builder is discarded
        new androidx.work.Configuration.Builder().setJobSchedulerJobIdRange(1000, 2000);
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        Log.i("COGO", "job service starting Acorn and launching Acorn service");
        CogApplication.initAcorn(getApplicationContext());
        return false; // work is complete in onStartJob
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        Log.i("COGO", "Android is stopping the job service attempting restart");

        // The receiver answers this action by always scheduling a fresh job, so a restart still
        // happens even though this job asks not to be rescheduled.
        Intent intent = new Intent("com.cogosense.action.RESTART_SERVICE");
        ComponentName cn = new ComponentName(getApplicationContext(), CogAppStartReceiver.class);
        intent.setComponent(cn);
        sendBroadcast(intent);

        return false; // don't reschedule this job
    }
}
