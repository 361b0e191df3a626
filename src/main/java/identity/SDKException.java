package identity;

import android.app.Activity;
import android.content.Context;

import com.drarotec.policy.R;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

/** Sign-in and sign-out through MSAL, with the app's MSAL configuration. Both calls block. */
public final class SDKException {
    private SDKException() {
    }

    private static IMultipleAccountPublicClientApplication client(Context context)
            throws MsalException, InterruptedException {
        return PublicClientApplication.createMultipleAccountPublicClientApplication(
                context.getApplicationContext(), R.raw.msal_config);
    }

    /** Starts an interactive sign-in; the callback hears how it ends. */
    public static void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback)
            throws MsalException, InterruptedException {
        client(activity).acquireToken(activity, scopes, loginHint, callback);
    }

    /** Removes the account from MSAL, if MSAL knows it. */
    public static void signOut(Context context, String accountId) throws MsalException, InterruptedException {
        IMultipleAccountPublicClientApplication client = client(context);
        IAccount account = client.getAccount(accountId);
        if (account != null) {
            client.removeAccount(account);
        }
    }
}
