package com.drarotec.policy.permissions;

import acorn.core.SessionUtils;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.solrarix.CallNotifier;
import app.defect.AppLogger;
import app.registry.PersistedValue;
import app.registry.Registry;
import app.task.TaskId;
import app.tasks2.TaskCategory;
import packages.PackageHelper;

import activity.moving.ExitDetectorFactory;
import activity.moving.ExitReason;

import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.application.ServiceLauncher;
import com.drarotec.policy.screen.CogMainActivity;

import java.util.List;

/**
 * Receiver for device administrator events. Handles enabling and disabling of
 * the device administrator and the work profile provisioning callbacks.
 *
 */
public class CogDeviceAdmin
    extends DeviceAdminReceiver
{    // helper instances
    /**
     * This is used here only to clear shown notifications.
     */
    private final CallNotifier lockHelper;
    private final AppLogger logger;

    /**
     * Constructor - initialise inner vars
     */
    public CogDeviceAdmin()
    {
        lockHelper = new CallNotifier( TaskId.ANON);
        logger = new AppLogger( TaskCategory.DPC);
    }

    /**
     * Removes the application as a device administrator.
     */
    public static void removeDeviceAdmin()
    {
        DevicePolicyManager dpm = (DevicePolicyManager) CogApplication.getApplication().getSystemService( Context.DEVICE_POLICY_SERVICE);
        // This is a no-op without the policy service. Only the CogDeviceAdmin component is
        // removed, not AgsDeviceAdmin.
        if ( dpm != null) dpm.removeActiveAdmin( CogDeviceAdmin.getAdminComponent());
    }

    /**
     * Enables cross profile intents - triggers the acknowledgement of a request to activate a work profile
     *
     * @param context the admin context
     */
    private void enableCrossProfileIntents( Context context)
    {
        // enable the work profile activity
        ServiceLauncher.enableComponent( context, new ComponentName( context, CogProfileEnabled.class));

        // allow the profile enabled intent to be resolved from the parent profile
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService( Context.DEVICE_POLICY_SERVICE);
        if ( dpm != null)
        {
            IntentFilter intFilter = new IntentFilter();
            intFilter.addAction( "com.cogosense.action.PROFILE_ENABLED");
            // Only the PROFILE_ENABLED action is exposed across profiles;
            // hasProfileEnabledActivity resolves this same action.
            dpm.addCrossProfileIntentFilter( CogDeviceAdmin.getAdminComponent(), intFilter, DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
        }
    }

    /**
     * Gets the admin component
     * @return the component
     */
    public static ComponentName getAdminComponent() {
        Application application = CogApplication.getApplication();
        // This is always the CogDeviceAdmin component; AgsDeviceAdmin hides this method with its
        // own.
        return new ComponentName(application, CogDeviceAdmin.class);
    }

    /**
     * Grants a runtime permission
     * @param context the ambient context
     * @param permission the permission
     */
    private void grantPermission( Context context, String permission)
    {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService( Context.DEVICE_POLICY_SERVICE);
        if ( dpm != null)
        {
            // setPermissionGrantState requires a device or profile owner. Its only caller runs
            // after that check in onProfileProvisioningComplete.
            dpm.setPermissionGrantState( CogDeviceAdmin.getAdminComponent(), context.getPackageName(), permission,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }

    /**
     * Indicates whether of not the application is a
     * device administrator
     *
     * @return true if the application is a device admin
     */
    public static boolean isDeviceAdminActive()
    {
        DevicePolicyManager dpm = (DevicePolicyManager) CogApplication.getApplication().getSystemService( Context.DEVICE_POLICY_SERVICE);
        // By operator precedence, this is true if either admin is active. The AgsDeviceAdmin check
        // runs even when the service is null.
        return (dpm != null && dpm.isAdminActive( CogDeviceAdmin.getAdminComponent()) || AgsDeviceAdmin.isDeviceAdminActive());
    }

    /**
     * Checks whether workprofile provisioning is allowed
     */
    public static boolean isManagedProfileProvisioningAllowed()
    {
        DevicePolicyManager dpm = (DevicePolicyManager) CogApplication.getApplication().getApplicationContext().getSystemService( Context.DEVICE_POLICY_SERVICE);
        // The string is the managed profile provisioning action, so this asks whether a work
        // profile may be created now.
        return ( dpm != null && dpm.isProvisioningAllowed( "android.app.action.PROVISION_MANAGED_PROFILE"));
    }

    /**
     * Indicates whether the profile enabled activity can be resolved
     */
    public static boolean hasProfileEnabledActivity()
    {
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction( "com.cogosense.action.PROFILE_ENABLED");

        PackageManager packMan = CogApplication.getApplication().getApplicationContext().getPackageManager();
        // The result is true when at least one activity resolves the PROFILE_ENABLED action.
        List actList = PackageHelper.queryActivities( packMan, new Intent( intFilter.getAction( 0)), 0);

        return actList.size() > 0;
    }

    /**
     * Indicates whether a managed profile activation is pending
     *
     * @return true if a managed profile is pending activation
     */
    public static boolean isProvisioningPending()
    {
        // Pending means only that the key exists, whatever its value. onReceive clears it once the
        // profile is provisioned.
        return Registry.getInstance().contains( "com.cogosense.action.PROVISIONING_PENDING");
    }

    /**
     * Indicates whether the application is the profile owner
     * @return true if the application is the profile owner
     */
    public static boolean isAppProfileOwner()
    {
        Context context = CogApplication.getApplication().getApplicationContext();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService( Context.DEVICE_POLICY_SERVICE);
        return ( dpm != null && dpm.isProfileOwnerApp( context.getPackageName()));
    }

    /**
     * Indicates whether profile owner provisioning is active
     * @param context the context
     * @return true if the application is the profile owner
     */
    public static boolean isProfileOwner( Context context)
    {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService( Context.DEVICE_POLICY_SERVICE);
        return (dpm != null) && dpm.isProfileOwnerApp( context.getPackageName());
    }

    /**
     * Indicates whether this instance runs in the work profile
     * @param context the context
     * @return true if the application is the profile owner
     */
    public static boolean isInWorkProfile( Context context)
    {
        return isProfileOwner( context);
    }

    /**
     * Indicates whether a work profile exists: its enabled CogProfileEnabled activity resolves
     * @return true if a work profile is present
     */
    public static boolean hasWorkProfile()
    {
        return hasProfileEnabledActivity();
    }

    /**
     * Indicates whether monitor mode is set: applyMonitorComponents has disabled the main activity
     * @return true if the application runs in monitor mode
     */
    public static boolean requiresMonitorMode()
    {
        Application application = CogApplication.getApplication();
        return application.getPackageManager().getComponentEnabledSetting( new ComponentName( application, CogMainActivity.class))
            == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Indicates whether mdm is enabled
     * @return true if mdm is enabled otherwise false
     */
    public static boolean isMdpcEnabled()
    {
        // Returns false when the key was never stored.
        PersistedValue value = new PersistedValue( "MDPCE", false);
        return value.getBoolean();
    }

    /**
     * Lock the device with the screen off state
     */
    public static void lockDevice()
    {
        // The device is locked only if this app is an active admin under either component or is
        // the profile owner; otherwise nothing happens.
        DevicePolicyManager dpm = (DevicePolicyManager) CogApplication.getApplication().getSystemService( Context.DEVICE_POLICY_SERVICE);

        // invoke lock on device administrator / profile owner
        if ( isDeviceAdminActive())
        {
            if ( dpm != null) dpm.lockNow();
        }
        else if ( isAppProfileOwner())
        {
            if ( dpm != null) dpm.lockNow();
        }
    }

    /**
     * Called prior to the showing of a dialog giving the user the chance to abort the removal of the
     * application as a device administrator.
     *
     * @param context the context in which the receiver is running
     * @param intent the Intent being received
     * @return the dialog prompt shown to the user
     */
    @Override
    public CharSequence onDisableRequested( Context context, Intent intent)
    {
        PermissionManager permManager = new PermissionManager( null);

        // The custom warning is shown only with the Mdm permission; otherwise the default prompt
        // is used.
        if ( permManager.hasPermission( PermissionManager.PermissionType.Mdm))
        {
            // remove any shown notifications
            lockHelper.notifyClear();

            logger.warn( this, "attempting to disable device administrator");
            // The returned text is shown in the system dialog that asks the user to confirm
            // removal.
            return context.getString( R.string.disable_device_admin_warning, SessionUtils.getDeviceName());
        }
        else
            return super.onDisableRequested( context, intent);
    }

    /**
     * Called when the device administrator component has been disabled. Handles the ux
     * for removal of the application as a device administrator.
     *
     * @param context the context in which the receiver is running
     * @param intent the Intent being received
     */
    @Override
    public void onDisabled( Context context, Intent intent)
    {
        // The detector is reset first, so the user-requested reason is the only exit state left
        // after disabling.
        ExitDetectorFactory.getExitDetector( CogApplication.getApplication()).initialize();
        ExitDetectorFactory.getExitDetector( CogApplication.getApplication()).recordExitReason( ExitReason.USER_REQUESTED);

        PermissionManager permManager = new PermissionManager( null);

        if ( permManager.hasPermission( PermissionManager.PermissionType.Mdm))
        {
            // remove any shown notifications
            lockHelper.notifyClear();

            logger.warn( this, "device administrator disabled");

            // remove the device components and stop the services from running
            ServiceLauncher.applyPolicyComponents();

            // launch the main page, so that the current status is displayed
            Intent main = new Intent( context, CogMainActivity.class);
            main.setAction( "com.aegismobility.action.MAIN_PAGE");
            ServiceLauncher.startActivityFromIntent( main, false);
        }

        // This is sent whether or not the Mdm permission is held. The sync send runs in-process
        // receivers before onDisabled returns.
        Intent broad = new Intent();
        broad.setAction( "com.cogosense.action.DEVICE_ADMIN_DISABLED");

        // Sends the broadcast synchronously to receivers within this process.
        LocalBroadcastManager.getInstance(CogApplication.getApplication())
            .sendBroadcastSync(broad);

    }

    /**
     * Called when the device administrator component has been enabled.
     *
     * @param context the context in which the receiver is running
     * @param intent the Intent being received
     */
    @Override
    public void onEnabled( Context context, Intent intent)
    {
        // The exit reason becomes UNKNOWN, replacing USER_REQUESTED from an earlier onDisabled.
        ExitDetectorFactory.getExitDetector( CogApplication.getApplication()).initialize();
        ExitDetectorFactory.getExitDetector( CogApplication.getApplication()).recordExitReason( ExitReason.UNKNOWN);

        // if the profile enabled activity can be resolved, then monitor mode can be set.
        if ( hasProfileEnabledActivity())
        {
            ServiceLauncher.applyMonitorComponents();

            // finish the main activity if it is still active
            Intent main = new Intent( context, CogMainActivity.class);
            // This goes by local broadcast, so only receivers registered in this process for
            // FINISH_MAIN_ACTIVITY react.
            main.setAction( "com.cogosense.action.FINISH_MAIN_ACTIVITY");
            LocalBroadcastManager.getInstance(CogApplication.getApplication())
                .sendBroadcast(main);
        }

        // This is sent whether or not the profile activity was found, and after any monitor setup
        // above.
        Intent broad = new Intent();
        broad.setAction( "com.cogosense.action.DEVICE_ADMIN_ENABLED");

        // Sends the broadcast synchronously to receivers within this process.
        LocalBroadcastManager.getInstance(CogApplication.getApplication())
            .sendBroadcastSync(broad);

    }

    
    /**
     * Invoked in the work profile when the user has completed the setup dialogs.
     * Names and enables the profile, grants the app its runtime permissions and
     * enables the cross profile intent that lets the main profile detect the work profile.
     *
     * On Android O and later the system sends ACTION_PROVISIONING_SUCCESSFUL to the main
     * activity; on earlier versions the app starts it itself.
     * @param context the context
     * @param intent the intent
     */
    @Override
    public void onProfileProvisioningComplete( Context context, Intent intent) {
        logger.info(this, "work profile activated");

        DevicePolicyManager dpm = (DevicePolicyManager) context.getApplicationContext()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Without the policy service nothing is configured and no main activity is started.
        if (dpm == null) return;

        // check we are the correct Device Admin
        if (dpm.isDeviceOwnerApp(context.getPackageName()) ||
                dpm.isProfileOwnerApp(context.getPackageName())) {

            // This static call always yields the CogDeviceAdmin component, even when the receiving
            // instance is an AgsDeviceAdmin.
            ComponentName admin = getAdminComponent();

            // set the name of the work profile
            dpm.setProfileName(admin,
                    CogApplication.getApplication().getString(R.string.work_profile));

            // need to explicitly enable the profile
            dpm.setProfileEnabled(admin);

            // grant the app its runtime permissions; the user can revoke them later

            logger.info(this, "granting self permission");
            // The grants come before the cross-profile step, so the app already holds them when
            // the main profile can detect the work profile.
            grantPermission(context, "android.permission.ACCESS_FINE_LOCATION");
            grantPermission(context, "android.permission.READ_PHONE_STATE");
            grantPermission(context, "android.permission.PROCESS_OUTGOING_CALLS");
            grantPermission(context, "android.permission.CALL_PHONE");

            // ANSWER_PHONE_CALLS exists only from Android O (API 26), so it is granted only there.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                grantPermission(context, "android.permission.ANSWER_PHONE_CALLS");
            }

            grantPermission(context, "android.permission.READ_CALL_LOG");
            grantPermission(context, "android.permission.READ_SMS");
            grantPermission(context, "android.permission.RECEIVE_SMS");
            grantPermission(context, "android.permission.READ_CONTACTS");
            grantPermission(context, "android.permission.WRITE_CONTACTS");
            grantPermission(context, "android.permission.CAMERA");
            grantPermission(context, "android.permission.SYSTEM_ALERT_WINDOW");

            logger.info(this, "enabling cross profile intents to allow the main profile to detect the work profile");

            // now enabled prompt to accept the profile is created
            enableCrossProfileIntents( context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                logger.info(this, "starting the main activity - ACTION_PROVISIONING_SUCCESSFUL will be sent by Android directly to the CogMainActivity");

                // on AOSP O the Android fires ACTION_PROVISIONING_SUCCESSFUL (see CogMainActivity)
                // to trigger the main page of the workprofile.
            }
            else
            {
                logger.info(this, "starting the main activity - creating an intent and starting CogMainActivity");

                // on AOSP N the app sends the ACTION_PROVISIONING_SUCCESSFUL intent.
                Intent main = new Intent();
                // Below O the system does not deliver the provisioning result, so the app starts
                // the main activity itself with this action.
                main.setAction( "com.cogosense.action.PROVISIONING_SUCCESSFUL");

                // send the intent
                ServiceLauncher.startActivityFromIntent( main, false);
            }
        }
        else
        {
            logger.error(this, "onProfileProvisioningComplete called on a DeviceAdminReceiver that is neither the device or profile owner");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive( Context context, Intent intent)
    {
        // The base class runs first and dispatches the standard admin callbacks such as onEnabled.
        super.onReceive( context, intent);

        // switch back to monitor mode after the profile is provisioned
        String action = intent.getAction();
        // The system sends this action after a managed profile has been provisioned.
        if ( action != null && DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED.equals( action))
        {
            logger.info( this, "work profile provisioned, switching to monitoring mode");

            PersistedValue value = new PersistedValue( "com.cogosense.action.PROVISIONING_PENDING", true);
            // Clearing the key makes isProvisioningPending return false from now on.
            value.remove();

            // The restart comes before the component change, so monitoring is running when the
            // main activity component is removed.
            ServiceLauncher.restartInMonitorMode();

            // remove the main activity component when monitoring in normal profile
            ServiceLauncher.applyMonitorComponents();
        }
    }

}
