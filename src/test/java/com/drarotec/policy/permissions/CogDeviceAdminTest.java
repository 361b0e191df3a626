/*
 * Exercises CogDeviceAdmin's receiver callbacks and static checks, along with the admin service
 * and the profile-enabled activity, against Robolectric's DevicePolicyManager and application
 * shadows. Intents are handed straight to onReceive and the main looper is idled. The local
 * broadcasts the callback sends are collected in order by a receiver registered in start. Each
 * test then checks what the callback left behind: mode flags, persisted values, started activities
 * or services, and permission grants.
 */
package com.drarotec.policy.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.SessionUtils;
import android.Manifest;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import activity.moving.ExitReason;
import activity.moving.PackageChangeReceiver;
import app.registry.PersistedValue;
import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.application.ServiceLauncher;
import com.drarotec.policy.device.CogDeviceAdminService;
import com.drarotec.policy.monitor.CogMonitorService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class CogDeviceAdminTest {
    private Application app;
    private DevicePolicyManager dpm;
    /**
     * Action suffixes in arrival order; toString gives the bracketed list the tests compare
     * against.
     */
    private final List<String> local = new ArrayList<>();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        CogApplication.startMinimalAcorn(app);
        dpm = app.getSystemService(DevicePolicyManager.class);
        IntentFilter filter = new IntentFilter("com.cogosense.action.DEVICE_ADMIN_ENABLED");
        filter.addAction("com.cogosense.action.DEVICE_ADMIN_DISABLED");
        filter.addAction("com.cogosense.action.FINISH_MAIN_ACTIVITY");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(21) drops the 21-character prefix that all three filtered actions
                // share, keeping names such as DEVICE_ADMIN_ENABLED.
                local.add(intent.getAction().substring(21));
            }
        }, filter);
    }

    private void receive(String action) {
        // Calls onReceive directly on a new CogDeviceAdmin with a bare intent, then idles so
        // posted work and local broadcasts are delivered.
        new CogDeviceAdmin().onReceive(app, new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enablingSwitchesToMonitorModeOnlyWithAWorkProfile() {
        // With no work profile, enabling only announces itself and does not need monitor mode.
        receive(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        assertEquals("[DEVICE_ADMIN_ENABLED]", local.toString());
        assertFalse(CogDeviceAdmin.requiresMonitorMode());

        // Enabling the CogProfileEnabled component is what makes hasWorkProfile true here.
        ServiceLauncher.enableComponent(app, new ComponentName(app, CogProfileEnabled.class));
        assertTrue(CogDeviceAdmin.hasWorkProfile());
        receive(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        // Now FINISH_MAIN_ACTIVITY is sent ahead of the second enabled broadcast, and monitor mode
        // is required.
        assertEquals("[DEVICE_ADMIN_ENABLED, FINISH_MAIN_ACTIVITY, DEVICE_ADMIN_ENABLED]", local.toString());
        assertTrue(CogDeviceAdmin.requiresMonitorMode());
    }

    @Test
    public void disablingUnderTheLockWarnsThenRestoresThePolicyModeAndOpensTheMainPage() {
        // With MDALE set, the disable request returns a warning formatted with the device name.
        new PersistedValue("MDALE", false).set(true).save();
        assertEquals(app.getString(R.string.disable_device_admin_warning, SessionUtils.getDeviceName()),
                new CogDeviceAdmin().onDisableRequested(app, new Intent()).toString());

        // Monitor components are applied first, so the disable can be seen switching back to
        // policy mode.
        ServiceLauncher.applyMonitorComponents();
        receive(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertFalse(CogDeviceAdmin.requiresMonitorMode());
        assertEquals("com.aegismobility.action.MAIN_PAGE", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("[DEVICE_ADMIN_DISABLED]", local.toString());
        // The disable is recorded as a user-requested exit.
        assertEquals(ExitReason.USER_REQUESTED.code, new PersistedValue("lastExitReason", 0).getInt());
    }

    @Test
    public void aProvisionedWorkProfileIsGrantedAndThenMonitored() {
        // As profile owner, provisioning complete grants fine location to the app's own package.
        shadowOf(dpm).setProfileOwner(CogDeviceAdmin.getAdminComponent());
        receive(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE);
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(
                CogDeviceAdmin.getAdminComponent(), app.getPackageName(), Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue("the parent profile can now see the work profile", CogDeviceAdmin.hasWorkProfile());
        assertTrue(CogDeviceAdmin.isInWorkProfile(app));

        // The pending flag is set first, so its clearing by the provisioned broadcast can be seen.
        new PersistedValue("com.cogosense.action.PROVISIONING_PENDING", true).set(true).save();
        receive(DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED);
        assertFalse(CogDeviceAdmin.isProvisioningPending());
        // The provisioned broadcast also starts the monitor service and makes monitor mode
        // required.
        assertEquals(CogMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(CogDeviceAdmin.requiresMonitorMode());
    }

    @Test
    public void eitherAdminComponentCountsAsActive() {
        assertFalse(CogDeviceAdmin.isDeviceAdminActive());
        // Only AgsDeviceAdmin is made active, yet isDeviceAdminActive reports true.
        shadowOf(dpm).setActiveAdmin(AgsDeviceAdmin.getAdminComponent());
        assertTrue(CogDeviceAdmin.isDeviceAdminActive());
    }

    @Test
    public void theBoundAdminServiceHearsPackageChanges() {
        // Binding registers exactly one package-change receiver, and destroy must unregister it.
        ServiceController<CogDeviceAdminService> service = Robolectric.buildService(CogDeviceAdminService.class).create().bind();
        assertEquals(1, packageReceivers());
        service.destroy();
        assertEquals(0, packageReceivers());
    }

    private int packageReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Counts only PackageChangeReceiver instances whose filter includes
            // ACTION_PACKAGE_ADDED.
            if (wrapper.getBroadcastReceiver() instanceof PackageChangeReceiver
                    && wrapper.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theProfileEnabledActivityResolvesAndFinishes() {
        // setup runs create through resume, and the activity must already be finishing by then.
        assertTrue(Robolectric.buildActivity(CogProfileEnabled.class).setup().get().isFinishing());
    }
}
