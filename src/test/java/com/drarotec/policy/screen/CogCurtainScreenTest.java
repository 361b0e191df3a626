/*
 * Tests the curtain screen shown while driving. It shows the caption, a tile for each approved app
 * that is installed, and the contacts from the dial filter. Tapping an app tile hands that entry
 * to the policy. Setup resets the registry and opens and activates a DrivingPolicy whose CallSink
 * is a dynamic proxy recording each onIdentifierReceived argument. Teardown closes the policy.
 */
package com.drarotec.policy.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.registry.Registry;
import app.solrarix.CallSink;
import app.solrarix.DrivingPolicy;
import com.drarotec.policy.R;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CogCurtainScreenTest {
    /**
     * Thread-safe because the proxy may add to it while the test thread polls it.
     */
    private final List<String> launched = new CopyOnWriteArrayList<>();
    private DrivingPolicy policy;

    @Before
    public void openPolicy() {
        AcornManager.init(RuntimeEnvironment.getApplication());
        Registry.getInstance().reset(true);
        CallSink sink = (CallSink) Proxy.newProxyInstance(CallSink.class.getClassLoader(), new Class<?>[] {CallSink.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onIdentifierReceived")) {
                        launched.add((String) args[0]);
                    }
                    // A proxy handler returning null for a primitive boolean method would throw
                    // NullPointerException, so boolean methods get FALSE. Every other method gets
                    // null, which is only valid for void or object return types.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        policy = new DrivingPolicy(sink);
        // && short-circuits, so activate is not called if the policy fails to open.
        assertTrue(policy.isOpen() && policy.activate());
    }

    @After
    public void closePolicy() {
        policy.close(true);
    }

    @Test
    public void showsTheApprovedAppsAndNumbersAndHandsATappedAppToThePolicyToStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        // Only this package is installed; "com.example.absent" in the approved list has no package
        // behind it.
        shadowOf(app.getPackageManager()).installPackage(maps);

        Intent intent = new Intent(app, CogCurtainScreen.class)
                .putExtra("com.cogosense.extra.CURTAIN_SCREEN_TEXT", "Driving")
                .putExtra("com.cogosense.extra.APPROVED_ACTIONS", "com.example.maps/.Main,com.example.absent")
                .putExtra("com.cogosense.extra.DIAL_FILTER", "[{\"number\":\"6045551234\",\"name\":{\"displayName\":\"Ann\"}}]");
        CogCurtainScreen screen = Robolectric.buildActivity(CogCurtainScreen.class, intent).setup().get();
        // Drains layout and adapter work posted during setup so the RecyclerViews have their
        // children.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Driving", ((TextView) screen.findViewById(R.id.curtain_text)).getText().toString());
        RecyclerView apps = screen.findViewById(R.id.approved_apps);
        // One child, from two approved entries, because the absent package is skipped.
        assertEquals("an app that is not installed gets no tile", 1, apps.getChildCount());
        assertEquals("Maps", ((TextView) apps.getChildAt(0).findViewById(R.id.applbl)).getText().toString());
        RecyclerView numbers = screen.findViewById(R.id.dial_filter);
        assertEquals("Ann", ((TextView) numbers.getChildAt(0).findViewById(R.id.dialpadlbl)).getText().toString());

        apps.getChildAt(0).findViewById(R.id.appicon).performClick();

        // Waits up to 5 s of real time for the policy to report the launch. A timeout does not
        // fail here; the assertion below catches it as an empty list.
        long end = System.currentTimeMillis() + 5000;
        while (launched.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("[com.example.maps/.Main]", launched.toString());
    }
}
