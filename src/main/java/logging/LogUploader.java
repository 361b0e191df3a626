package logging;

import android.content.Context;
import android.util.Log;

import app.lanrilor.SDKManager;

import logmanager.LogManagerImpl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** A timed log request of the LanriLor agent: the SDK log is uploaded once the period is over. */
public final class LogUploader {
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private LogUploader() {
    }

    /** After the period (minutes) the log is handed to the agent and logging stops again. */
    public static void upload(Context context, int minutes, int level) {
        Context appContext = context.getApplicationContext();
        Log.d("LanriLorSDK", "Logging at level " + level + " for " + minutes + " minutes before the upload");
        scheduler.schedule(() -> {
            try {
                SDKManager.initialize(appContext).uploadApplicationLogs();
            } catch (Exception e) {
                Log.e("LanriLorSDK", "the application logs were not uploaded", e);
            } finally {
                LogManagerImpl.setEnabled(false);
            }
        }, minutes, TimeUnit.MINUTES);
    }
}
