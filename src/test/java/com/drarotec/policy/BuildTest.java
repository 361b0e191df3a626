/*
 * Checks that the build's manifest and resources reach Robolectric: the package name and app name
 * resolve, and the main screen is the first launcher activity of this package.
 */
package com.drarotec.policy;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The build's own job: aapt's resources and the app's manifest reach Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void manifestAndResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.drarotec.policy", context.getPackageName());
        assertEquals("Drive Policy", context.getString(R.string.app_name));
        // setPackage keeps other packages' launchers out, so found.get(0) is this app's; an empty
        // result throws there instead of failing an assertion.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals("com.drarotec.policy.screen.CogMainActivity", found.get(0).activityInfo.name);
    }
}
