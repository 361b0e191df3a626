/*
 * Tells whether the app is in the foreground and which of its activities is current, from the
 * activity lifecycle callbacks. Starts and stops move a counter, and the app counts as foreground
 * while it is above zero. A resume sets the current activity, and a pause or destroy of that same
 * activity clears it. Every method that reads or changes this state is synchronized on the
 * tracker.
 */
package com.drarotec.lib233.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities through their lifecycle callbacks: the app is in the foreground
 * while one of its activities is started, and the current activity is the last one resumed.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks, ActivityState {
    private Activity currentActivity;
    /**
     * Starts minus stops.
     */
    private int startedCount;

    public ActivityTracker(Application application) {
    }

    @Override
    public synchronized Activity getActivity() {
        return currentActivity;
    }

    @Override
    public synchronized boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        // Only the current activity is cleared, so a late pause of an older activity does not wipe
        // out a newer one already resumed.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Keeps the count at zero or above when a stop arrives without a start counted here.
        if (startedCount > 0) {
            startedCount--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
