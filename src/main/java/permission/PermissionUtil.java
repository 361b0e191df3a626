/*
 * Checks whether the app holds a runtime permission, through ContextCompat so one call works
 * across Android releases.
 */
package permission;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public abstract class PermissionUtil {
    /**
     * @return PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED.
     */
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
