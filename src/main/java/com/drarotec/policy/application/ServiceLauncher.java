/*
 * Chooses between two long-running modes, AgsService for policy mode and the monitor service, then
 * starts, binds, promotes, restarts or stops the chosen service and toggles the matching manifest
 * components. An instance must receive its context through setContext before
 * startAppropriateService or stopServices, because both reach it through getContext without a null
 * check. startAppropriateService picks the class from the device-admin and work-profile state and
 * hands it to startAndBind. The connection callback in startAndBind stores the bound service, runs
 * any static pending action left by stopServices, and then starts the service in the foreground.
 * The static helpers work on the application object and need no instance.
 */
package com.drarotec.policy.application;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import app.defect.AppLogger;
import app.defect.Subsystem;
import intents.PendingIntentFactory;
import app.registry.PersistedValue;

import com.drarotec.policy.monitor.CogMonitorService;
import com.drarotec.policy.permissions.CogDeviceAdmin;
import com.drarotec.policy.screen.CogMainActivity;

/**
 * This class is responsible for starting and binding with the appropriate service.
 */
public class ServiceLauncher {

    /**
     * Shared by every instance: stopServices stores it, and the next AgsService connection runs it
     * once and clears it. A monitor-service connection leaves it pending.
     */
    private static Runnable pendingAction;

    private final AppLogger log = new AppLogger(Subsystem.SENSOR);

    private Context context;
    /**
     * Replaced on each startAndBind call and set back to null by stopServices after unbinding, so
     * only the most recent binding can be undone.
     */
    private ServiceConnection connection;
    /**
     * Set only while AgsService is connected; onServiceConnected uses a non-null value to decide
     * which service receives startForeground.
     */
    private AgsService agsService = null;
    private CogMonitorService monitorService = null;

    /**
     * Package-private, so instances are created within this package, and setContext must follow
     * before any other instance method is used.
     */
    ServiceLauncher() { }

    /**
     * Restart the application in policy mode.
     */
    public static void restartInPolicyMode() {
        AppLogger.info(Subsystem.MAIN, CogApplication.class, "restarting in policy mode");

        Intent agsIntent = new Intent(CogApplication.getApplication(), AgsService.class);

        // Below API 26 a plain start is allowed. From API 26 a service started from the background
        // must be started as a foreground service and must call startForeground soon after.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CogApplication.getApplication().startService(agsIntent);
        }
        else {
            CogApplication.getApplication().startForegroundService(agsIntent);
        }

        // The monitor service is stopped 10000 ms (10 seconds) later on the main thread, so both
        // services run side by side during that window. The posted callback is not tied to any
        // component lifecycle.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            AppLogger.info(Subsystem.MAIN, CogApplication.class, "stopping monitor service");

            Intent monitorIntent = new Intent(CogApplication.getApplication(), CogMonitorService.class);
            CogApplication.getApplication().stopService(monitorIntent);
        }, 10000);
    }

    /**
     * Apply the policy components for the monitor service execution.
     */
    public static void applyMonitorComponents() {
        // Monitor mode hides the main activity and exposes the registry content provider;
        // applyPolicyComponents does the exact opposite, so the two must always be switched
        // together.
        disableComponent(CogApplication.getApplication(), new ComponentName(CogApplication.getApplication(), CogMainActivity.class));
        enableComponent(CogApplication.getApplication(), new ComponentName(CogApplication.getApplication(), CogRegistryContentProvider.class));
    }

    /**
     * Disable the specified application component.
     *
     * @param context The application or base context.
     * @param component The component name.
     */
    public static void disableComponent(Context context, ComponentName component) {
        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes. The
        // setting persists until it is changed again.
        packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Is the service with the specified class running?
     *
     * @param context The context.
     * @param serviceClass The service class to check for.
     * @return True if the service is running.
     */
    public static boolean isServiceRunning(Context context, Class serviceClass) {
        Context appContext = context.getApplicationContext();
        // If the activity manager is unavailable, the method reports false.
        ActivityManager manager = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // From API 26, getRunningServices returns only the caller's own services, which is
            // enough here because only this package's classes are checked.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                ComponentName component = new ComponentName(appContext, serviceClass);
                if (service.service.equals(component)) {
                    // Returns the started flag of the first match and ends the search there, so a
                    // service that is only bound and was never started counts as not running.
                    return service.started;
                }
            }
        }
        // Reached when there is no match or no activity manager.
        return false;
    }

    /**
     * Is the current mode specific service (ie: Ags or Monitor) running.
     *
     * @param context The context.
     * @return True if the service is running.
     */
    public static boolean isActiveServiceRunning(Context context) {
        Context appContext = context.getApplicationContext();
        Class klass = AgsService.class;

        // Monitor mode is chosen when the device admin demands it, or when a work profile exists
        // and this context runs outside it. The same test appears in startAppropriateService, and
        // the two must stay in step.
        if (CogDeviceAdmin.requiresMonitorMode() ||
            (CogDeviceAdmin.hasWorkProfile() && !CogDeviceAdmin.isInWorkProfile(appContext))) {
            klass = CogMonitorService.class;
        }
        return isServiceRunning(appContext, klass);
    }

    /**
     * Apply the policy components for the Ags service execution.
     */
    public static void applyPolicyComponents() {
        enableComponent(CogApplication.getApplication(), new ComponentName(CogApplication.getApplication(), CogMainActivity.class));
        disableComponent(CogApplication.getApplication(), new ComponentName(CogApplication.getApplication(), CogRegistryContentProvider.class));
    }

    private static Runnable getPendingAction() {
        return pendingAction;
    }

    private static void setPendingAction(Runnable value) {
        pendingAction = value;
    }

    /**
     * Enable the specified application component.
     *
     * @param context The application or base context.
     * @param component The component name.
     */
    public static void enableComponent(Context context, ComponentName component) {
        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();
        packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private AgsService getAgsService() {
        return agsService;
    }

    private void setAgsService(AgsService value) {
        agsService = value;
    }

    private Context getContext() {
        return context;
    }

    private CogMonitorService getMonitorService() {
        return monitorService;
    }

    private void setMonitorService(CogMonitorService value) {
        monitorService = value;
    }

    /**
     * Binds to the chosen service and, once connected, also starts it so it outlives the binding.
     * It then promotes the service to the foreground with the form of startForeground that the
     * running API level supports. isAgsService decides which binder type the connection casts to,
     * so it must match serviceClass.
     */
    private void startAndBind(final Class serviceClass, final boolean isAgsService) {
        // Keep the device awake until the service has been bound and moved
        // into the foreground.
        final PersistedValue startInBackground =
                new PersistedValue("serviceStartInBackground", true).set(true);
        // The flag is persisted as true up front and set back to false only when the API 31
        // foreground start is refused.
        startInBackground.save();

        final PowerManager manager = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
        // 600000 ms is a ten-minute cap: the lock is released at the end of onServiceConnected,
        // and the timeout frees it if the connection never arrives.
        wakeLock.acquire(600000);

        final Intent serviceIntent = new Intent(getContext(), serviceClass);
        final PolicyNotificationManager notificationManager = new PolicyNotificationManager(getContext());

        // Each call replaces the stored connection, so stopServices can only unbind the most
        // recent one.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                if (isAgsService) {
                    getLog().info(this, "acorn service connected");

                    AgsService.ServiceBinder binder = (AgsService.ServiceBinder)service;
                    setAgsService(binder.getService());

                    // Runs the action left by stopServices once, now that a fresh AgsService is
                    // bound, and clears it so a later reconnection does not repeat it.
                    if (getPendingAction() != null) {
                        getPendingAction().run();
                        setPendingAction(null);
                    }
                }
                else {
                    getLog().info(this, "monitor service connected");

                    CogMonitorService.LocalBinder binder = (CogMonitorService.LocalBinder)service;
                    setMonitorService(binder.getService());
                }

                // There are four API tiers. From 31 the foreground start may be refused and is
                // caught; from 29 a foreground service type is passed; from 26 the two-argument
                // startForeground is used; below 26 the service is only started.
                int version = Build.VERSION.SDK_INT;
                if (version >= Build.VERSION_CODES.S) {
                    try {
                        // Starting the already bound service makes it a started service, so it
                        // keeps running after unbind. startForeground is then called on the bound
                        // instance.
                        getContext().startForegroundService(serviceIntent);

                        // Whichever service field is set receives the call; this relies on the
                        // AgsService field being null whenever the monitor service is the one
                        // being bound.
                        if (getAgsService() != null) {
                            getAgsService().startForeground(
                                    notificationManager.getPrimaryNotificationId(),
                                    notificationManager.showPrimaryNotification(serviceClass),
                                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                        }
                        else {
                            getMonitorService().startForeground(
                                    notificationManager.getPrimaryNotificationId(),
                                    notificationManager.showPrimaryNotification(serviceClass),
                                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                        }
                    }
                    catch (ForegroundServiceStartNotAllowedException |
                           SecurityException ignored) {
                        // When the foreground start is not allowed or a permission check fails,
                        // nothing is retried. The background flag is saved as false, and a
                        // secondary notification is shown unless one is already present.
                        startInBackground.set(false).save();

                        if (!notificationManager.hasSecondaryNotification()) {
                            notificationManager.showSecondaryNotification();
                        }
                    }
                }
                else if (version >= Build.VERSION_CODES.Q) {
                    getContext().startForegroundService(serviceIntent);

                    if (getAgsService() != null) {
                        getAgsService().startForeground(
                                notificationManager.getPrimaryNotificationId(),
                                notificationManager.showPrimaryNotification(serviceClass),
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                    }
                    else {
                        getMonitorService().startForeground(
                                notificationManager.getPrimaryNotificationId(),
                                notificationManager.showPrimaryNotification(serviceClass),
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                    }
                }
                else if (version >= Build.VERSION_CODES.O) {
                    getContext().startForegroundService(serviceIntent);

                    if (getAgsService() != null) {
                        getAgsService().startForeground(
                                notificationManager.getPrimaryNotificationId(),
                                notificationManager.showPrimaryNotification(serviceClass));
                    }
                    else {
                        getMonitorService().startForeground(
                                notificationManager.getPrimaryNotificationId(),
                                notificationManager.showPrimaryNotification(serviceClass));
                    }
                }
                else {
                    // Below API 26 no foreground promotion is done and no notification is shown
                    // here.
                    getContext().startService(serviceIntent);
                }
                // A refused API 31 start is caught above, so the lock is still released in that
                // case.
                wakeLock.release();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Both fields are checked because one connection class serves either service. The
                // pending action is left untouched on disconnect.
                if (getAgsService() != null) {
                    getLog().info(this, "acorn service disconnected");

                    setAgsService(null);
                }
                if (getMonitorService() != null) {
                    getLog().info(this, "monitor service disconnected");

                    setMonitorService(null);
                }
            }
        };

        // BIND_AUTO_CREATE creates the service if needed; everything set up above runs later, in
        // the connection callback.
        getContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Launch the specified activity.
     *
     * @param intent The Intent to start.
     */
    public static void launchActivity(Intent intent) {
        // Delegates with the multiple-task flag set.
        startActivityFromIntent(intent, true);
    }

    /**
     * Start the specified activity from the specified intent.
     *
     * <p>The activity is started directly when the overlay permission has
     * been granted, otherwise it is started through a PendingIntent.</p>
     *
     * @param intent The Intent to start.
     * @param addMultipleTaskFlag True to add FLAG_ACTIVITY_MULTIPLE_TASK to the intent.
     */
    public static void startActivityFromIntent(Intent intent, boolean addMultipleTaskFlag) {
        Application application = CogApplication.getApplication();
        // setFlags replaces any flags the caller already put on the intent. NEW_TASK is required
        // because the start comes from the application context rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (addMultipleTaskFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        if (ContextCompat.checkSelfPermission(application, Manifest.permission.SYSTEM_ALERT_WINDOW) ==
                PackageManager.PERMISSION_GRANTED) {
            ContextCompat.startActivity(application, intent, null);
        }
        else {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for intents that
            // match, so a later call for the same activity replaces the extras of an earlier one.
            PendingIntent pi = PendingIntentFactory.getActivity(CogApplication.getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pi.send();
            }
            catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent is only printed; the activity is not started and the
                // caller is not told.
                e.printStackTrace();
            }
        }
    }

    /**
     * Restart the application in monitor mode.
     */
    public static void restartInMonitorMode() {
        AppLogger.info(Subsystem.MAIN, CogApplication.class, "restarting in monitor mode");

        // Started before AgsService is stopped, with no delay, unlike restartInPolicyMode, which
        // waits 10 seconds before stopping the monitor service.
        Intent monitorIntent = new Intent(CogApplication.getApplication(), CogMonitorService.class);

        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            CogApplication.getApplication().startService(monitorIntent);
        }
        else {
            CogApplication.getApplication().startForegroundService(monitorIntent);
        }

        Intent agsIntent = new Intent(CogApplication.getApplication(), AgsService.class);
        CogApplication.getApplication().stopService(agsIntent);
    }

    /**
     * Start the appropriate service depending on the mode.
     *
     * @return True if we are starting the AGS service.
     */
    public boolean startAppropriateService() {
        // Defaults to AgsService; the same monitor-mode test as in isActiveServiceRunning may
        // switch it.
        Class serviceClass = AgsService.class;
        boolean isAgsService = true;

        if (CogDeviceAdmin.requiresMonitorMode() ||
            (CogDeviceAdmin.hasWorkProfile() && !CogDeviceAdmin.isInWorkProfile(getContext()))) {
            serviceClass = CogMonitorService.class;
            isAgsService = false;
        }

        // A service that is already started is neither started nor bound again, so this call
        // leaves the agsService and monitorService fields as they were.
        if (!isServiceRunning(getContext(), serviceClass)) {
            if (isAgsService) {
                if (CogDeviceAdmin.hasWorkProfile()) {
                    AppLogger.info(Subsystem.MAIN, CogApplication.class, "starting in managed application mode under a work profile");
                }
                else {
                    AppLogger.info(Subsystem.MAIN, CogApplication.class, "starting in normal application mode under the personal profile");
                }
            }
            else {
                AppLogger.info(Subsystem.MAIN, CogApplication.class, "starting in monitor mode");
            }

            startAndBind(serviceClass, isAgsService);
        }
        // The result reflects the chosen mode even when nothing was started.
        return isAgsService;
    }

    private AppLogger getLog() {
        return log;
    }

    /**
     * The context stored here also owns the service binding, so stopServices unbinds through the
     * same context that bound.
     */
    void setContext(Context context) {
        this.context = context;
    }

    /**
     * Stop the services that is running in either policy or monitor modes.
     */
    public void stop() {
        // Passing null also clears any action that an earlier stopServices call left pending.
        stopServices(null);
    }

    /**
     * Stop the services that is running in either policy or monitor modes
     * and then execute the indicated action.
     *
     * @param action The Runnable to execute after the services are stopped.
     */
    public void stopServices(Runnable action) {
        // The fields are copied first because they are set to null below, while the copies decide
        // what to stop.
        AgsService ags = agsService;
        CogMonitorService monitor = monitorService;

        // Stored before unbinding so that the next AgsService connection made by startAndBind runs
        // it.
        setPendingAction(action);

        if (connection != null) {
            // Unbinding first means the binding no longer keeps the services alive, so the stop
            // requests below can end them.
            getContext().unbindService(connection);
            connection = null;
        }
        if (ags != null) {
            Intent intent = new Intent(getContext(), AgsService.class);
            // AgsService is not stopped with stopService. Instead it is sent a stop action with a
            // restart extra through startService, and its own start handling decides what happens
            // next.
            intent.setAction("com.cogosense.action.STOP_SERVICE");
            intent.putExtra("restart", true);
            agsService.startService(intent);
            agsService = null;
        }
        if (monitor != null) {
            Intent intent = new Intent(getContext(), CogMonitorService.class);
            getContext().stopService(intent);
            monitorService = null;
        }
    }
}
