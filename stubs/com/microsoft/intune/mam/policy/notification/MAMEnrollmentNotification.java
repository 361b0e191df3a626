// Stand-in for the Intune MAM SDK's MAMEnrollmentNotification: the outcome of an enrollment.
package com.microsoft.intune.mam.policy.notification;

import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

public interface MAMEnrollmentNotification extends MAMNotification {
    MAMEnrollmentManager.Result getEnrollmentResult();
}
