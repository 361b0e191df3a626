// Stand-in for the Intune MAM SDK's MAMServiceAuthenticationCallback: the app hands the SDK a token for an account and resource.
package com.microsoft.intune.mam.policy;

public interface MAMServiceAuthenticationCallback {
    String acquireToken(String upn, String aadId, String resourceId);
}
