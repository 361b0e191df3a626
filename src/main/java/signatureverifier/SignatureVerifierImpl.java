package signatureverifier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.util.Arrays;

/** Checks an installed package's signing certificate against trusted ones. */
public final class SignatureVerifierImpl {
    private SignatureVerifierImpl() {
    }

    /**
     * True when the package is installed and one of its signatures is one of the trusted
     * certificates (Base64 of the encoded certificate).
     */
    public static boolean hasTrustedSignature(String packageName, Context context, String[] trustedCertificates) {
        Signature[] signatures;
        try {
            signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (signatures == null) {
            return false;
        }
        for (String certificate : trustedCertificates) {
            byte[] trusted = Base64.decode(certificate, Base64.DEFAULT);
            for (Signature signature : signatures) {
                if (Arrays.equals(trusted, signature.toByteArray())) {
                    return true;
                }
            }
        }
        return false;
    }
}
