// Stand-in for the Intune MAM SDK's MAMNotificationReceiverRegistry: where receivers register for a notification type.
package com.microsoft.intune.mam.client.notification;

import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

public interface MAMNotificationReceiverRegistry {
    void registerReceiver(MAMNotificationReceiver receiver, MAMNotificationType type);
}
