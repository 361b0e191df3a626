package com.drarotec.policy.permissions;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.drarotec.policy.application.CogApplication;

/**
 * Device administrator receiver registered under its own component
 *
 */
public class AgsDeviceAdmin
    extends CogDeviceAdmin
{
    /**
     * Gets the admin component
     * @return the component
     */
    public static ComponentName getAdminComponent() {
        Application application = CogApplication.getApplication();
        // The component is named after this subclass, so it is a separate admin whose active state
        // is tracked apart from CogDeviceAdmin.
        return new ComponentName(application, AgsDeviceAdmin.class);
    }

    /**
     * Indicates whether of not the application is a
     * device administrator
     *
     * @return true if the application is a device admin
     */
    public static boolean isDeviceAdminActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) CogApplication.getApplication().getSystemService( Context.DEVICE_POLICY_SERVICE);
        // Returns false when the policy service is unavailable. CogDeviceAdmin.isDeviceAdminActive
        // also counts this component.
        return ( dpm != null && dpm.isAdminActive( AgsDeviceAdmin.getAdminComponent()));
    }

}
