/*
 * Passes each lookup straight to the given PackageManager with the caller's flags, so all such
 * queries go through one place.
 */
package packages;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Package manager lookups that the app makes in one place.
 */
public abstract class PackageHelper {
    /**
     * Like getPackageInfo, throws NameNotFoundException when the package isn't installed instead
     * of returning null.
     */
    public static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException {
        return pm.getApplicationInfo(packageName, flags);
    }

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, flags);
    }

    /**
     * Gives the activities that can handle the intent; an empty list, not an exception, when none
     * match.
     */
    public static List<ResolveInfo> queryActivities(PackageManager pm, Intent intent, int flags) {
        return pm.queryIntentActivities(intent, flags);
    }

    public static List<ResolveInfo> queryIntentServices(PackageManager pm, Intent intent, int flags) {
        return pm.queryIntentServices(intent, flags);
    }

    public static List<PackageInfo> getInstalledPackages(PackageManager pm, int flags) {
        return pm.getInstalledPackages(flags);
    }
}
