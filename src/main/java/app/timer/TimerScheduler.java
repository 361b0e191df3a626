/*
 * Process-wide singleton that forwards timer requests to the loaded library's settings object, a
 * ProgressListener. Each method rejects a null timer with IllegalArgumentException. schedule and
 * scheduleRepeating pass a delay and a period (0 for one-shot) through onProgress, while
 * scheduleAt passes an absolute Date through onTimestamp. remove cancels the timer before asking
 * the listener.
 */
package app.timer;

import acorn.core.LibraryLoader;
import app.store.ProgressListener;
import app.task.TaskTimer;

import java.util.Date;

public class TimerScheduler
{
    private static volatile TimerScheduler instance;
    private static final Object lock = new Object();

    public static TimerScheduler getInstance()
    {
        // The field is volatile so the fully built instance is visible to other threads. The local
        // copy avoids a second volatile read, and the check inside the lock keeps two racing
        // callers from each creating an instance.
        TimerScheduler timerScheduler = instance;
        if (timerScheduler == null)
        {
            synchronized (lock)
            {
                timerScheduler = instance;
                if (timerScheduler == null)
                {
                    timerScheduler = instance = new TimerScheduler();
                }
            }
        }
        return timerScheduler;
    }

    public boolean remove(TaskTimer timer)
    {
        if (timer == null)
            throw new IllegalArgumentException("AgsTimer is null");
        timer.cancel();

        ProgressListener progressListener = LibraryLoader.getLibrary().getSettings();
        // With no listener, removal counts as successful; otherwise the result is the listener's
        // isReady answer.
        return(progressListener == null || progressListener.isReady(timer));
    }

    public void schedule(TaskTimer timer, long initialDelay)
    {
        if (timer == null)
            throw new IllegalArgumentException("AgsTimer is null");

        ProgressListener progressListener = LibraryLoader.getLibrary().getSettings();
        progressListener.onProgress(timer, initialDelay, 0, false, true);
    }

    public void scheduleRepeating(TaskTimer timer, long initialDelay, long period)
    {
        if (timer == null)
            throw new IllegalArgumentException("AgsTimer is null");

        ProgressListener progressListener = LibraryLoader.getLibrary().getSettings();
        progressListener.onProgress(timer, initialDelay, period, false, true);
    }

    public void scheduleAt(TaskTimer timer, Date dateTime, long period)
    {
        if (timer == null)
            throw new IllegalArgumentException("AgsTimer is null");
        if (dateTime == null)
            throw new IllegalArgumentException("Date is null");
        ProgressListener progressListener = LibraryLoader.getLibrary().getSettings();
        // The two flags are passed in the opposite order from the delay-based methods, and the
        // period is given in milliseconds.
        progressListener.onTimestamp(timer, dateTime, period, true, false);
    }
}
