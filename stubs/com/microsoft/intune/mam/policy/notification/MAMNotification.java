// Stand-in for the Intune MAM SDK's MAMNotification: a notification from the SDK.
package com.microsoft.intune.mam.policy.notification;

public interface MAMNotification {
    MAMNotificationType getType();
}
