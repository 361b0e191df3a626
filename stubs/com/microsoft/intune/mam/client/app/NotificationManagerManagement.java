// Stand-in for the Intune MAM SDK's NotificationManagerManagement: with no MAM policy notifications are posted as asked.
package com.microsoft.intune.mam.client.app;

import android.app.Notification;
import android.app.NotificationManager;

public final class NotificationManagerManagement {
    private NotificationManagerManagement() {
    }

    public static void notify(NotificationManager manager, int id, Notification notification) {
        manager.notify(id, notification);
    }
}
