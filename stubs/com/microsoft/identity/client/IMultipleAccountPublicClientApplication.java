// Stand-in for MSAL's IMultipleAccountPublicClientApplication: the sign-in client for several accounts.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

/**
 * Declares only three of MSAL's methods here.
 */
public interface IMultipleAccountPublicClientApplication {
    void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback);

    IAccount getAccount(String identifier) throws MsalException, InterruptedException;

    boolean removeAccount(IAccount account) throws MsalException, InterruptedException;
}
