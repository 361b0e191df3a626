// Stand-in for the Intune MAM SDK's MAMPackageManagement: with no MAM policy it calls the PackageManager directly.
package com.microsoft.intune.mam.client.content.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class MAMPackageManagement {
    private MAMPackageManagement() {
    }

    public static List<ResolveInfo> queryIntentActivities(PackageManager packageManager, Intent intent, int flags) {
        return packageManager.queryIntentActivities(intent, flags);
    }

    public static void setComponentEnabledSetting(PackageManager packageManager, ComponentName component, int newState,
                                                  int flags) {
        packageManager.setComponentEnabledSetting(component, newState, flags);
    }
}
