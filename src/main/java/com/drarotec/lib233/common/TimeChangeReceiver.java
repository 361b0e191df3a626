/*
 * Calls the library's change listener when the clock or the time zone is set.
 */
package com.drarotec.lib233.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.store.ChangeListener;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

/** Tells the library's change listener when the clock or the time zone is changed. */
class TimeChangeReceiver extends MAMBroadcastReceiver {
    /**
     * The filter to register this receiver with; it holds both time-change actions.
     */
    static final IntentFilter FILTER = new IntentFilter();

    static {
        FILTER.addAction(Intent.ACTION_TIME_CHANGED);
        FILTER.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    }

    private final ChangeListener listener;

    TimeChangeReceiver(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        // The action is not checked here; every delivered intent triggers onChanged.
        listener.onChanged();
    }
}
