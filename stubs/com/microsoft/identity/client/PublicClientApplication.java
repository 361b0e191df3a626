// Stand-in for MSAL's PublicClientApplication: no identity provider or broker here, so no account is ever signed in.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private PublicClientApplication() {
    }

    public static IMultipleAccountPublicClientApplication createMultipleAccountPublicClientApplication(
            Context context, int configFileResourceId) throws MsalException, InterruptedException {
        return new PublicClientApplication();
    }

    /** The sign-in page can't be reached, so the attempt ends as a cancelled one, on the main thread. */
    @Override
    public void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::onCancel);
    }

    @Override
    public IAccount getAccount(String identifier) {
        return null;
    }

    @Override
    public boolean removeAccount(IAccount account) {
        return false;
    }
}
