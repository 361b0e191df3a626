package activity.moving;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import acorn.core.LibraryLoader;
import permission.PermissionUtil;

/**
 * Whether the activity recognizer may run: the runtime permission from Android 10 (Q), the Play
 * services permission before.
 */
public abstract class ActivityRecognitionManager {
    public static boolean hasActivityPermission() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Manifest.permission.ACTIVITY_RECOGNITION
                : "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
        return PermissionUtil.checkPermission((Context) LibraryLoader.getLibrary().getContext(), permission) == 0;
    }
}
