// Stand-in for the Intune MAM SDK's MAMNotificationType: the kinds of notification a receiver registers for.
package com.microsoft.intune.mam.policy.notification;

public enum MAMNotificationType {
    MAM_ENROLLMENT_RESULT
}
