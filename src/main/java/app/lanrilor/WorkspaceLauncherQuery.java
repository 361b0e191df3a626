/*
 * Finds the activities in one package that answer the WORKSPACE_MAIN action with the
 * WORKSPACE_LAUNCHER category.
 */
package app.lanrilor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.microsoft.intune.mam.client.app.MAMIntentService;
import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;

import java.util.ArrayList;
import java.util.List;

public abstract class WorkspaceLauncherQuery extends MAMIntentService {
    public WorkspaceLauncherQuery() {
    }

    public static List queryLauncherActivities(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.WORKSPACE_MAIN", (Uri)null);
        intent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        intent.setPackage(packageName);
        // Flags 0 adds no extra match filters; a null result becomes an empty list, so callers can
        // iterate without a null check.
        List resultList = MAMPackageManagement.queryIntentActivities(packageManager, intent, 0);
        return resultList != null?resultList:new ArrayList();
    }
}
