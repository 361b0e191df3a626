// Stand-in for the Intune MAM SDK's MAMEnrollmentManager: registers accounts for MAM enrollment.
package com.microsoft.intune.mam.policy;

public interface MAMEnrollmentManager {
    enum Result {
        ENROLLMENT_SUCCEEDED,
        COMPANY_PORTAL_REQUIRED
    }

    void registerAuthenticationCallback(MAMServiceAuthenticationCallback callback);

    void registerAccountForMAM(String upn, String aadId, String tenantId, String authority);

    void unregisterAccountForMAM(String upn);
}
