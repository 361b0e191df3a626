package app.compat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Settings pages the app sends the user to.
 */
public abstract class SettingsIntents {
    /** The page where the user exempts the package from unused-app restrictions. */
    public static Intent createManageRestrictionsIntent(Context context, String packageName) {
        String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Intent.ACTION_AUTO_REVOKE_PERMISSIONS : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        return new Intent(action, Uri.fromParts("package", packageName, null));
    }
}
