package com.drarotec.lib233.common;

import android.app.NotificationChannel;

/** Builds notification channels; the caller sets them up further and creates them. */
public final class NotificationChannels {
    private NotificationChannels() {
    }

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
