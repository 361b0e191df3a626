package identity;

import android.content.Context;

import com.microsoft.intune.mam.policy.MAMServiceAuthenticationCallback;

/**
 * Hands MAM a token for an account. The MSAL stand-in hands out tokens only through an interactive
 * sign-in, so none is available here and MAM is told so with null.
 */
public class MamAuthenticationCallback implements MAMServiceAuthenticationCallback {
    public MamAuthenticationCallback(Context context) {
    }

    @Override
    public String acquireToken(String upn, String aadId, String resourceId) {
        return null;
    }
}
