/*
 * Runs as a foreground Android service that brings up a driving-policy client once the device is
 * provisioned, tears it down again, and turns policy events into curtain screens, notifications,
 * dialogs, ringer changes, call handling and text replies. Persisted values drive its life cycle:
 * a listener on the provisioned state starts, activates, deactivates or stops the client, and a
 * listener on the auto-restart flag keeps an hourly restart alarm. CurtainHandler receives the
 * policy engine's callbacks and keeps the button and text state that the curtain intents carry. It
 * then picks an overlay service, a curtain activity or nothing, based on the curtain mode.
 * Notification actions return as broadcasts to PolicyActionReceiver, and timed dialogs are matched
 * back to their waiting ResponseHolder through its hash code.
 */
package com.drarotec.policy.application;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;

import android.os.Binder;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarotec.policy.R;
import com.drarotec.policy.permissions.PermissionManager;
import com.drarotec.policy.screen.CogCurtainScreen;
import com.drarotec.policy.screen.CogMainActivity;
import com.drarotec.policy.screen.CogTransparentCurtainService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;
import activity.moving.ActivityMovingService;
import app.config.EventChannel;
import app.core.PhoneGuard;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.event.Segment;
import app.location.LocationSettingsMonitor;
import app.location.SentrifyPolicy;
import app.policy.task.DrivingPolicyTask;
import app.contacts.ContactFilterTask;
import app.registry.PersistedValue;
import app.registry.Registry;
import app.registry.RegistryListener;
import app.rollover.RolloverCallback;
import app.rollover.RolloverDetector;
import app.sensors.SensorHub;
import app.solrarix.CallNotifier;
import app.solrarix.CallSink;
import app.solrarix.PolicyBase;
import app.store.StorageEntry;
import app.task.EventDispatcher;
import app.task.ManagedTask;
import app.task.TaskId;
import app.task.TaskMessage;
import app.timer.Clock;
import app.util.ExitHandlers;
import app.util.ResponseHolder;
import config.Constants;

/**
 * Implements RolloverCallback only to pass rollover listeners on to the activity moving service.
 * One running instance is published through getInstance for other components.
 */
public class AgsService extends Service implements RolloverCallback {
    /**
     * Assigned at the end of onCreate. CurtainHandler.onEnabledChanged keeps the ringer mode it
     * saves under the "userAlertVol" key here.
     */
    private static Registry preferenceStore;
    /**
     * Written only through setInstance, which keeps the first service that registers until it is
     * cleared with null.
     */
    private static AgsService instance;
    /**
     * Filled once by the static block and registered for each service in onCreate. The
     * PendingIntents built by CurtainHandler broadcast exactly these actions.
     */
    private static IntentFilter actionFilter = new IntentFilter();
    private PolicyNotificationManager foregroundNotifier;
    private AlarmManager alarmManager;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private AppLogger log;
    NotificationManager notificationManager;
    /**
     * Read for every curtain decision: 3 routes to the transparent overlay service (when overlays
     * are allowed) or local broadcasts, 1 routes to the curtain activity, and 2 suppresses the
     * action notifications in updateNotifications.
     */
    private PersistedValue curtainMode;
    AcornManager callMonitor;
    CurtainHandler curtainHandler;
    /**
     * True only for the first run after the version code changed. activatePolicyClient reads it to
     * skip kill recovery.
     */
    private boolean appUpdated;
    private PersistedValue appVersion;
    private ActivityMovingService contextServices;
    /**
     * These task ids are filled by startPolicyClient and each is cleared by stopPolicyClient only
     * after its task was found and closed.
     */
    private TaskId legacyTaskId;
    private TaskId sensorTaskId;
    private TaskId policyMonitorTaskId;
    private TaskId locationTaskId;
    private TaskId batteryTaskId;
    private PermissionManager permissionGuard;
    private LocationSettingsMonitor locationMonitor;
    private TaskId extraTaskId;
    private BroadcastReceiver actionReceiver = new PolicyActionReceiver();
    /**
     * Auto-restart switch. It controls the exit alarm in onCreate, the restart tracking in
     * startPolicyClient and the hourly alarm in AutoRestartListener.
     */
    private PersistedValue autoRestart = new PersistedValue("MARE", false);
    /**
     * Zero means not provisioned. ProvisionedStateListener starts, activates or deactivates the
     * client whenever this value is non-zero or zero.
     */
    private PersistedValue provisionedState = new PersistedValue("provisionedState", 0);
    /**
     * Mutated only inside runnables posted to mainHandler, so additions, removals and clearing
     * happen in order on the main thread.
     */
    ArrayList<NotificationEntry> notifications = new ArrayList<>();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private PersistedValue dftSetting = new PersistedValue("DFT", 3.0F);
    private PersistedValue rasFlag = new PersistedValue("RAS", false);
    private PersistedValue updateAvailable = new PersistedValue("UAS", false);
    /**
     * "undefined" is the sentinel for no pending update file. installPendingUpdate writes it back
     * whenever it drops an update.
     */
    private PersistedValue updateApkPath = new PersistedValue("UAP", "undefined");
    /**
     * ResponseHolders waiting for a timed dialog's answer, looked up by their hashCode, which is
     * sent to the dialog as its id.
     */
    List<ResponseHolder> pendingFulfillments = new LinkedList<>();

    static {
        // With RECEIVER_NOT_EXPORTED on newer releases, these actions arrive only from inside the
        // app, such as the notification buttons.
        actionFilter.addAction("com.cogosense.action.EMERGENCY");
        actionFilter.addAction("com.cogosense.action.PASSENGER");
        actionFilter.addAction("com.cogosense.action.PASSENGER_CONFIRM");
        actionFilter.addAction("com.cogosense.action.PASSENGER_CANCEL");
        actionFilter.addAction("com.cogosense.action.EOD");
    }

    /**
     * Applies a downloaded update only when it differs from the installed build. A missing file
     * clears both update values. A file matching the installed versionName and versionCode clears
     * them and deletes the file. A file that cannot be read also clears them, for example when
     * getPackageArchiveInfo returns null and the field access throws. A different version opens
     * the main activity with the path.
     */
    final void installPendingUpdate() {
        String apkPath = updateApkPath.getString();
        File file = new File(apkPath);
        boolean exists = file.exists();
        // Acts as a boolean and is set only in the version-mismatch branch, so the activity launch
        // below happens outside the try block.
        int needsInstall = 0;
        if (!exists) {
            updateApkPath.setString("undefined");
            updateApkPath.save();
            updateAvailable.set(false);
            updateAvailable.save();
            return;
        }
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
            // The installed package is looked up by its literal name. If that name does not match
            // the running app, the exception path clears the update.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.drarotec.policy", 0);
            // an archive matching the installed version has already been applied
            if (packageArchiveInfo.versionName.equals(packageInfo.versionName)
                    && packageArchiveInfo.versionCode == packageInfo.versionCode) {
                updateApkPath.setString("undefined");
                updateApkPath.save();
                updateAvailable.set(false);
                updateAvailable.save();
                // The update values are already cleared before the delete, so a failed delete is
                // only logged and the stale file is not offered again.
                if (!file.delete()) {
                    log.error(this, "unable to delete file: " + file.getPath());
                }
            } else {
                needsInstall = 1;
            }
        } catch (Exception e) {
            log.error(this, "unable to read update file: " + apkPath);
            updateApkPath.setString("undefined");
            updateApkPath.save();
            updateAvailable.set(false);
            updateAvailable.save();
        }
        // Launching after the try block means a failure in startActivity is not caught by the
        // handler above, so it cannot clear the update values.
        if (needsInstall != 0) {
            Intent intent = new Intent(this, CogMainActivity.class);
            intent.setAction("com.aegismobility.action.APP_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putString("apkpath", apkPath);
            intent.putExtras(bundle);
            intent.setFlags(268435456);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so that getInstance and getForegroundNotifier already return this
        // service to anything triggered during the rest of setup.
        setInstance(this);
        curtainMode = new PersistedValue("ActiveOmce", 1);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it. Older releases have no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(actionReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, actionFilter);
        }
        alarmManager = (AlarmManager) getSystemService("alarm");
        notificationManager = (NotificationManager) getSystemService("notification");
        audioManager = (AudioManager) getApplicationContext().getSystemService("audio");
        // An existing notifier is kept. The same object is passed to ActivityMovingService in
        // startPolicyClient.
        if (foregroundNotifier == null) {
            foregroundNotifier = new PolicyNotificationManager(this);
        }
        // The service goes to the foreground immediately with id 1234. activatePolicyClient reuses
        // that id to swap in the status notification, and deactivatePolicyClient removes it.
        startForeground(1234, foregroundNotifier.showPrimaryNotification(AgsService.class));
        curtainHandler = new CurtainHandler();
        // Created before the provisioned-state listener is attached below, because
        // startPolicyClient logs through it, reads curtainHandler and uses foregroundNotifier.
        log = new AppLogger(Subsystem.MAIN);
        log.info(this, "Policy Service starting");
        // Only the minimal engine is started here. startPolicyClient starts the full one once the
        // device is provisioned.
        CogApplication.startMinimalAcorn(getApplication());
        // A provisioned device (provisionedState not 0) starts the policy client when the
        // listener attaches; activation follows ten seconds after the start.
        provisionedState.addListener(new ProvisionedStateListener());
        // Worked case: the stored version is 0 and the running version code is 42. The value 42 is
        // saved and appUpdated becomes true, so the first activation skips kill recovery. The
        // delayed activation runs ten seconds later, after this flag is settled.
        appUpdated = false;
        appVersion = new PersistedValue("appVersion", 0);
        if (CogApplication.getVersionCode() != appVersion.getInt()) {
            PersistedValue version = appVersion;
            version.setInt(CogApplication.getVersionCode());
            version.save();
            appUpdated = true;
        }
        log.info(this, "starting the Acorn Android service");
        // With auto-restart on, an abnormal process exit (non-zero exitStatus) shows a warning
        // notification and plays the alarm sound.
        if (autoRestart.isEnabled()) {
            ExitHandlers.register(() -> {
                if (ExitHandlers.exitStatus != 0) {
                    foregroundNotifier.showWarningNotification();
                    playKilledAlarm();
                }
            });
        }
        callMonitor = AcornManager.getInstance();
        // Attaching this listener lets AutoRestartListener build the restart PendingIntent and
        // schedule or cancel the hourly alarm.
        autoRestart.addListener(new AutoRestartListener());
        // Assigned last. CurtainHandler.onEnabledChanged dereferences it, so ringer callbacks must
        // not arrive before onCreate finishes.
        preferenceStore = Registry.getInstance();
    }

    @Override
    public void onDestroy() {
        AppLogger.warn(Subsystem.MAIN, AgsService.class, "Service is being destroyed");
        // Writing 0 marks an orderly shutdown, so the next trackUnexpectedRestart does not report
        // an unexpected restart.
        PersistedValue unexpectedRestart = new PersistedValue("unexpectedRestart", 0);
        unexpectedRestart.setInt(0);
        unexpectedRestart.save();
        // The persisted values release their listeners before teardown, so changes made during
        // shutdown no longer start or stop the client.
        autoRestart.release();
        dftSetting.release();
        provisionedState.release();
        // Pairs with the registerReceiver call in onCreate. Unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(actionReceiver);
        // Passing null always clears the instance, even if another service was registered.
        setInstance(null);
        // The client is stopped after the instance is cleared, so getInstance already returns null
        // while its tasks close.
        stopPolicyClient();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service, and then the service
        // simply stays running.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.cogosense.action.LAUNCH_MAIN")) {
                Intent mainIntent = new Intent(getApplicationContext(), CogMainActivity.class);
                mainIntent.addFlags(268435456);
                startActivity(mainIntent);
            } else if ("com.cogosense.moving.ACTION_ACTIVITY_RESULT".equals(action)) {
                // Activity recognition results arrive here and go on to the moving service's receiver.
                sendBroadcast(new Intent(intent).setComponent(null).setPackage(getPackageName()));
            } else if ("com.cogosense.action.STOP_SERVICE".equals(action)) {
                stopForeground(true);
                stopSelf();
                // Returns 2 (START_NOT_STICKY), so the stopped service is not recreated. Every
                // other path returns 1 (START_STICKY).
                return 2;
            }
        }
        return 1;
    }

    /**
     * Cancels both the system notification and the local record on the main thread, keeping the
     * list in step with what is shown.
     */
    private void cancelNotification(int id) {
        mainHandler.post(() -> {
            notificationManager.cancel(id);
            notifications.removeIf(entry -> entry.id == id);
        });
    }

    private boolean hasNotification(int id) {
        // Scans a copy of the list, so a concurrent post from mainHandler cannot break the loop.
        NotificationEntry[] entries = notifications.toArray(new NotificationEntry[0]);
        for (NotificationEntry entry : entries) {
            if (entry.id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Second stage of the client start, run ten seconds after startPolicyClient or directly from
     * ProvisionedStateListener.onNotify. It swaps the foreground notification, starts the engine
     * and context services, and checks the "killed" marker file.
     */
    private void activatePolicyClient() {
        log.info(this, "activating policy client - starting context services");
        startForeground(1234, foregroundNotifier.showPrimaryStatusNotification());
        AcornManager.getInstance().startEngine();
        contextServices.startMonitor();
        contextServices.resume();
        // The first activation creates the marker file. An activation that finds it already there
        // runs recoverFromKill, unless this run follows an app update.
        File killedFile = new File(getFilesDir(), "killed");
        if (killedFile.exists()) {
            if (!appUpdated) {
                recoverFromKill();
            }
        } else {
            try {
                killedFile.createNewFile();
            } catch (IOException e) {
                log.error(this, "unable to create \"killed\" file");
            }
        }
    }

    /**
     * Cancels every notification this service posted and empties the list in one main-thread step.
     */
    private void clearNotifications() {
        mainHandler.post(() -> {
            for (NotificationEntry entry : notifications) {
                notificationManager.cancel(entry.id);
            }
            notifications.clear();
        });
    }

    /**
     * Uses the persisted "unexpectedRestart" flag as a crash marker. It is set to 1 while running
     * and reset to 0 by onDestroy or a registered exit handler. If it is still 1 at the next
     * start, a "Unexpected restart" event goes to the events channel.
     */
    private void trackUnexpectedRestart() {
        PersistedValue unexpectedRestart = new PersistedValue("unexpectedRestart", 0);
        if (unexpectedRestart.getInt() == 1) {
            Segment event = new Segment("Unexpected restart", 0L, 1);
            EventDispatcher.getInstance().send(EventChannel.EVENTS, event, EventChannel.POLICY);
        }
        // Set after the check, so the current run is reported only if it also ends without reset.
        unexpectedRestart.setInt(1);
        unexpectedRestart.save();
        // This exit handler clears the flag whatever the exit status is, so only runs that end
        // without the handler or onDestroy leave it at 1.
        ExitHandlers.register(() -> {
            PersistedValue restartFlag = new PersistedValue("unexpectedRestart", 0);
            restartFlag.setInt(0);
            restartFlag.save();
        });
    }

    /**
     * Reverse of activatePolicyClient. Context services are paused before the engine stops, and
     * stopForeground(true) removes the status notification.
     */
    private void deactivatePolicyClient() {
        log.info(this, "deactivating policy client - stopping context services");
        contextServices.pause();
        contextServices.stopMonitor();
        AcornManager.getInstance().stopEngine();
        stopForeground(true);
    }

    /**
     * Sets the ringer to mode 2, plays the raw alarm sound and waits, checking every 100 ms, until
     * playback ends. The non-null mediaPlayer field keeps a second call from starting another
     * player.
     */
    private void playKilledAlarm() {
        if (mediaPlayer == null) {
            audioManager.setRingerMode(2);
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.hesdead);
            mediaPlayer.start();
            while (mediaPlayer.isPlaying()) {
                SessionUtils.isReady(100L);
            }
            mediaPlayer = null;
        }
    }

    /**
     * Restarts the sensors only when auto-restart is on.
     */
    private void recoverFromKill() {
        if (autoRestart.getBoolean()) {
            SensorHub.getInstance().restartSensors();
        }
    }

    /**
     * First stage of the client start. It returns early if the device is not provisioned or an OTA
     * run is active. Otherwise it starts context services and the full engine, and opens and
     * activates the sensor, driving policy, contact filter and rollover tasks. It then handles a
     * pending activation page or update, and tells the main activity that the client started.
     */
    private void startPolicyClient() {
        log.info(this, "starting policy client");
        if (!provisionedState.isSet()) {
            log.info(this, "device not provisioned - waiting for provisioning");
            return;
        }
        if (AcornManager.getInstance().isOtaRunning()) {
            log.info(this, "Acorn OTA already running - ignoring start request");
            return;
        }
        // Assigning contextServices here is what ProvisionedStateListener.onNotify checks to tell
        // a started client from a stopped one.
        contextServices = ActivityMovingService.getOrCreateInstance(getApplicationContext(), foregroundNotifier);
        contextServices.startService();
        // Ten seconds after setup the policy client is activated, unless it has been stopped in
        // the meantime, which leaves contextServices null.
        new Handler().postDelayed(() -> {
            if (contextServices != null) {
                activatePolicyClient();
            }
        }, 10000L);
        // Routes the sensor hub's callbacks to curtainHandler. stopPolicyClient sets the delegate
        // back to null.
        SensorHub.getInstance().setDelegate(curtainHandler);
        AcornManager.getInstance().start(true);
        CogApplication.startFullAcorn(getApplication());
        SensorHub sensorMonitor = SensorHub.getInstance();
        // The ids are kept so stopPolicyClient can find and close each task through
        // EventDispatcher.
        sensorTaskId = sensorMonitor.getTaskId();
        DrivingPolicyTask policyMonitor = new DrivingPolicyTask();
        policyMonitorTaskId = policyMonitor.getTaskId();
        ContactFilterTask contactFilter = new ContactFilterTask(getApplicationContext());
        extraTaskId = contactFilter.getTaskId();
        RolloverDetector batteryMonitor = new RolloverDetector(getApplicationContext());
        batteryTaskId = batteryMonitor.getTaskId();
        // All four tasks are first initialised or opened, then activated in the same order.
        sensorMonitor.initialise();
        policyMonitor.isOpen();
        contactFilter.isOpen();
        batteryMonitor.isOpen();
        sensorMonitor.activate();
        policyMonitor.activate();
        contactFilter.activate();
        batteryMonitor.activate();
        locationMonitor = new LocationSettingsMonitor(getApplicationContext());
        permissionGuard = new PermissionManager();
        // Restart tracking runs only with auto-restart enabled, so onDestroy's reset matters only
        // then.
        if (autoRestart.isEnabled()) {
            trackUnexpectedRestart();
        }
        // A pending activation page takes precedence, so an available update is offered only on a
        // start where rasFlag is false.
        if (rasFlag.getBoolean()) {
            launchRasActivity();
        } else if (updateAvailable.getBoolean()) {
            installPendingUpdate();
        }
        // An extra policy task is opened and activated only on devices whose manufacturer and
        // model strings match these prefixes. Its id is not stored with the others.
        if (Build.MANUFACTURER.startsWith("Sonim") && (Build.MODEL.startsWith("XP6") || Build.MODEL.startsWith("XP7"))) {
            log.info(this, "activate Sonim policy task");
            SentrifyPolicy sonimPolicy = new SentrifyPolicy(getApplicationContext());
            sonimPolicy.isOpen();
            sonimPolicy.activate();
        }
        Intent intent = new Intent(getApplicationContext(), CogMainActivity.class);
        intent.setFlags(268435456);
        intent.setAction("com.cogosense.action.POLICY_CLIENT_STARTED");
        getApplicationContext().startActivity(intent);
    }

    /**
     * Undoes startPolicyClient. It stops the engine if its task has stopped, drops the update and
     * setting values, and releases the permission and location monitors. It closes each task still
     * registered and clears the sensor delegate. Finally it stops context services.
     */
    private void stopPolicyClient() {
        if (AcornManager.getInstance().isTaskStopped()) {
            AcornManager.getInstance().stopEngine();
        }
        // These fields are nulled here, while onDestroy still calls dftSetting.release() before it
        // calls this method.
        dftSetting = null;
        rasFlag = null;
        updateAvailable = null;
        updateApkPath = null;
        PermissionManager guard = this.permissionGuard;
        if (guard != null) {
            guard.release();
            this.permissionGuard = null;
        }
        if (locationMonitor != null) {
            locationMonitor.stop();
            locationMonitor = null;
        }
        // An id whose task is no longer registered stays set, because the id is cleared only
        // inside the task != null branch.
        if (legacyTaskId != null) {
            ManagedTask task = EventDispatcher.getInstance().getTask(legacyTaskId);
            if (task != null) {
                task.close(false);
                legacyTaskId = null;
            }
        }
        if (sensorTaskId != null) {
            ManagedTask task = EventDispatcher.getInstance().getTask(sensorTaskId);
            if (task != null) {
                task.close(false);
                sensorTaskId = null;
            }
        }
        if (policyMonitorTaskId != null) {
            ManagedTask task = EventDispatcher.getInstance().getTask(policyMonitorTaskId);
            if (task != null) {
                task.close(false);
                policyMonitorTaskId = null;
            }
        }
        if (extraTaskId != null) {
            ManagedTask task = EventDispatcher.getInstance().getTask(extraTaskId);
            if (task != null) {
                task.close(false);
                extraTaskId = null;
            }
        }
        if (locationTaskId != null) {
            ManagedTask task = EventDispatcher.getInstance().getTask(locationTaskId);
            if (task != null) {
                task.close(false);
                locationTaskId = null;
            }
        }
        if (batteryTaskId != null) {
            ManagedTask task = EventDispatcher.getInstance().getTask(batteryTaskId);
            if (task != null) {
                task.close(false);
                batteryTaskId = null;
            }
        }
        SensorHub.getInstance().setDelegate(null);
        AcornManager.getInstance().stopAll();
        if (contextServices != null) {
            contextServices.stopService();
        }
        // Setting contextServices to null cancels the pending delayed activation and makes the
        // next onNotify call startPolicyClient again.
        contextServices = null;
    }

    /**
     * Opens the main activity on the activation page. startPolicyClient calls it when rasFlag is
     * set.
     */
    final void launchRasActivity() {
        Intent intent = new Intent(this, CogMainActivity.class);
        intent.setAction("com.aegismobility.action.REQUIRE_ACTIVATION_PAGE");
        intent.setFlags(268435456);
        startActivity(intent);
    }

    /**
     * Synchronized together with setInstance, so readers on other threads see the latest
     * registered service or null.
     */
    public static synchronized AgsService getInstance() {
        return instance;
    }

    /**
     * Completes the pending fulfillment with this id without adding values.
     */
    public void completeTimedTask(int id) {
        completeFulfillment(id, (Hashtable<String, Object>) null);
    }

    /**
     * Returns null when no service is registered, so callers must check before posting
     * notifications.
     */
    public static PolicyNotificationManager getForegroundNotifier() {
        if (getInstance() != null) {
            return getInstance().foregroundNotifier;
        }
        return null;
    }

    /**
     * Posting needs a non-null notification and the "MUNE" flag in the "Acorn" shared preferences
     * set to true. With the default false, nothing is shown or recorded.
     */
    private void postNotification(int id, Notification notification) {
        if (notification == null) {
            return;
        }
        if (!getApplicationContext().getSharedPreferences("Acorn", 0).getBoolean("MUNE", false)) {
            return;
        }
        // The entry is recorded on the main thread, in order with cancelNotification and
        // clearNotifications, so a cancel queued earlier cannot remove a later post.
        mainHandler.post(() -> {
            notifications.add(new NotificationEntry(id, notification));
            notificationManager.notify(id, notification);
        });
    }

    /**
     * Opens the main activity as an alert dialog with the given title, message, service name and a
     * flag for showing a settings button.
     */
    private void showUserAlert(String title, String message, String service, boolean showSettings) {
        AppLogger.info(Subsystem.MAIN, AgsService.class, "launching user alert dialog");
        Intent intent = new Intent(getApplicationContext(), CogMainActivity.class);
        intent.setFlags(268435456);
        intent.setAction("com.aegismobility.action.ALERT_USER");
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("service", service);
        intent.putExtra("showSettings", showSettings);
        getApplicationContext().startActivity(intent);
    }

    /**
     * Routing depends on the curtain: with a curtain shown, mode 3 uses a local broadcast to the
     * overlay, mode 1 starts the curtain activity, and any other mode sends nothing. Without a
     * curtain, the main activity shows the dialog. task must not be null, because its name is read
     * on every path.
     */
    public void showTimedUserCurtain(String message, int delay, TaskId task) {
        AppLogger.info(Subsystem.MAIN, AgsService.class, "launching timed user dialog");
        if (curtainHandler.isCurtainShown()) {
            if (curtainMode.getInt() == 3) {
                Intent intent = new Intent("com.aegismobility.action.TIMED_USER");
                intent.putExtra("message", message);
                intent.putExtra("delay", delay);
                intent.putExtra("taskName", task.getName());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else if (curtainMode.getInt() == 1) {
                Intent intent = new Intent(getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                intent.setAction("com.aegismobility.action.TIMED_USER");
                intent.putExtra("message", message);
                intent.putExtra("delay", delay);
                intent.putExtra("taskName", task.getName());
                getApplicationContext().startActivity(intent);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), CogMainActivity.class);
            intent.setFlags(268435456);
            intent.setAction("com.aegismobility.action.TIMED_USER");
            intent.putExtra("message", message);
            intent.putExtra("delay", delay);
            intent.putExtra("taskName", task.getName());
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Only the first non-null service is kept: a second service created while one is registered is
     * ignored, and passing null always clears the field.
     */
    private static synchronized void setInstance(AgsService service) {
        if (AgsService.instance == null || service == null) {
            AgsService.instance = service;
        }
    }

    /**
     * Registers the fulfillment before the dialog starts, so a fast answer finds it. Its hash code
     * becomes the "fullfilmentId" extra, and the dialog must send that key back to cancelTimedTask
     * or completeFulfillment. The main and curtain activities are started, the transparent curtain
     * gets a local broadcast, and any other target is logged while its fulfillment stays pending.
     */
    public void showTimedUserActivity(String message, int delay, Class<?> target, ResponseHolder fulfillment) {
        AppLogger.info(Subsystem.MAIN, AgsService.class, "launching timed user dialog");
        // The expiry is the dialog delay plus 5000. For example, a delay of 10000 gives 15000.
        fulfillment.setExpiry(delay + 5000);
        pendingFulfillments.add(fulfillment);
        Intent intent = new Intent(getApplicationContext(), target);
        intent.setFlags(268435456);
        intent.setAction("com.aegismobility.action.TIMED_USER");
        intent.putExtra("message", message);
        intent.putExtra("delay", delay);
        intent.putExtra("fullfilmentId", fulfillment.hashCode());
        String name = target.getName();
        if (!name.equals(CogMainActivity.class.getName()) && !name.equals(CogCurtainScreen.class.getName())) {
            if (name.equals(CogTransparentCurtainService.class.getName())) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else {
                AppLogger.error(Subsystem.MAIN, AgsService.class,
                        "unsupported class name for launching the timed alert dialog, class: " + name);
            }
        } else {
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Finds the fulfillment by hash code, stores "cancelled" under ERROR_KEY and runs it on the
     * main looper. The loop continues after a match, so any entry for which isCacheValid() reports
     * true is removed in the same pass, and every entry with the same hash is handled.
     */
    public void cancelTimedTask(int id) {
        Iterator<ResponseHolder> iterator = pendingFulfillments.iterator();
        while (iterator.hasNext()) {
            ResponseHolder fulfillment = iterator.next();
            if (fulfillment.hashCode() == id) {
                fulfillment.putValue(ResponseHolder.ERROR_KEY, "cancelled");
                // Posting runs the ResponseHolder as a Runnable on the main thread, so its answer
                // is always delivered there and never on the caller's thread.
                new Handler(Looper.getMainLooper()).post(fulfillment);
                iterator.remove();
                continue;
            }
            if (fulfillment.isCacheValid()) {
                iterator.remove();
            }
        }
    }

    /**
     * Same matching as cancelTimedTask, but copies each key and value from the table into the
     * fulfillment before running it. A null table, as completeTimedTask passes, completes it with
     * no values.
     */
    public void completeFulfillment(int id, Hashtable<String, Object> hashtable) {
        Iterator<ResponseHolder> iterator = pendingFulfillments.iterator();
        while (iterator.hasNext()) {
            ResponseHolder fulfillment = iterator.next();
            if (fulfillment.hashCode() == id) {
                if (hashtable != null) {
                    for (String key : hashtable.keySet()) {
                        fulfillment.putValue(key, hashtable.get(key));
                    }
                }
                new Handler(Looper.getMainLooper()).post(fulfillment);
                iterator.remove();
                continue;
            }
            if (fulfillment.isCacheValid()) {
                iterator.remove();
            }
        }
    }

    /**
     * Uses the same routing as showTimedUserCurtain, but sends the cancel action with only the
     * task name.
     */
    public void sendCancelTimedUser(TaskId task) {
        AppLogger.info(Subsystem.MAIN, AgsService.class, "cancelling timed user dialog");
        if (curtainHandler.isCurtainShown()) {
            if (curtainMode.getInt() == 3) {
                Intent intent = new Intent("com.aegismobility.action.CANCEL_TIMED_USER");
                intent.putExtra("taskName", task.getName());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else if (curtainMode.getInt() == 1) {
                Intent intent = new Intent(getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                intent.setAction("com.aegismobility.action.CANCEL_TIMED_USER");
                intent.putExtra("taskName", task.getName());
                getApplicationContext().startActivity(intent);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), CogMainActivity.class);
            intent.setFlags(268435456);
            intent.setAction("com.aegismobility.action.CANCEL_TIMED_USER");
            intent.putExtra("taskName", task.getName());
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Maps the exact density to its resource bucket name: 120 gives "ldpi", 160 "mdpi", 240
     * "hdpi", 320 "xhdpi", 480 "xxhdpi" and 640 "xxxhdpi". Any other value, such as 213, gives an
     * empty string.
     */
    public static String getDensityBucket(DisplayMetrics metrics) {
        int densityDpi = metrics.densityDpi;
        return densityDpi != 120
                ? densityDpi != 160
                ? densityDpi != 240
                ? densityDpi != 320 ? densityDpi != 480 ? densityDpi != 640 ? "" : "xxxhdpi" : "xxhdpi" : "xhdpi"
                : "hdpi" : "mdpi" : "ldpi";
    }

    /**
     * Every bind gets a new ServiceBinder, and each one returns this same service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    /**
     * The curtain's rollover reset and timeout listeners go to the activity moving service.
     */
    @Override
    public boolean canHandle(RolloverCallback.StateListener listener) {
        return ActivityMovingService.getInstance() != null && ActivityMovingService.getInstance().canHandle(listener);
    }

    /**
     * Does nothing when the activity moving service is not running, so the listener is dropped,
     * not queued.
     */
    @Override
    public void attach(RolloverCallback.StateListener listener) {
        if (ActivityMovingService.getInstance() != null) {
            ActivityMovingService.getInstance().attach(listener);
        }
    }

    @Override
    public void reset() {
        if (ActivityMovingService.getInstance() != null) {
            ActivityMovingService.getInstance().reset();
        }
    }

    /**
     * Gives clients in the same process direct access to the running service.
     */
    public class ServiceBinder extends Binder {
        public AgsService getService() {
            return AgsService.this;
        }
    }

    /** Sent to the task that asked for a timed dialog when the user cancels it. */
    public static class CurtainCanceledMessage extends TaskMessage {}

    /** Sent to the task that asked for a timed dialog when its countdown runs out. */
    public static class CurtainExpiredMessage extends TaskMessage {}

    public static class CurtainTaskOne extends CurtainCanceledMessage {}

    public static class CurtainTaskTwo extends CurtainExpiredMessage {}

    /**
     * The notification actions: emergency call, passenger (ask, confirm, cancel) and end of drive.
     */
    private class PolicyActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a null action into "null", which falls through to default, so
            // the switch cannot throw.
            switch (String.valueOf(intent.getAction())) {
                case "com.cogosense.action.EMERGENCY":
                    curtainHandler.dialEmergencyNumber();
                    break;
                case "com.cogosense.action.PASSENGER":
                    curtainHandler.showPassengerConfirmation();
                    break;
                case "com.cogosense.action.PASSENGER_CONFIRM":
                    curtainHandler.onPassengerConfirmed();
                    break;
                case "com.cogosense.action.PASSENGER_CANCEL":
                    curtainHandler.cancelPassengerConfirmation();
                    break;
                case "com.cogosense.action.EOD":
                    curtainHandler.onEndOfDrive();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the engine's call and policy callbacks through CallSink. It keeps the curtain's
     * button texts, flags and numbers, which putButtonExtras and putCurtainText copy into each
     * curtain intent, and it posts the action notifications. curtainShown tracks whether a curtain
     * was last opened or dismissed.
     */
    class CurtainHandler implements CallSink {
        private AppLogger log = new AppLogger(Constants.LOG_TAG);
        /**
         * The four disabled-function messages are persisted values whose defaults come from string
         * resources. onIncomingEvent picks one by function name.
         */
        PersistedValue backgroundDisabledMessage = new PersistedValue("PBSDNT", AgsService.this.getString(R.string.background_disabled_message));
        PersistedValue locationDisabledMessage = new PersistedValue("PLSDNT", AgsService.this.getString(R.string.location_disabled_message));
        PersistedValue bluetoothDisabledMessage = new PersistedValue("PBTSDNT", AgsService.this.getString(R.string.bluetooth_disabled_message));
        PersistedValue wifiDisabledMessage = new PersistedValue("PWFDNT", AgsService.this.getString(R.string.wifi_disabled_message));
        private boolean passengerButton = false;
        private String passengerButtonText = null;
        private String passengerConfirmationText = null;
        private boolean eodButton = false;
        private String eodButtonText = null;
        private boolean emergencyButton = false;
        private String emergencyButtonText = null;
        private String emergencyNumber = null;
        private String endCallButtonText = null;
        private String curtainText = null;
        private boolean approvedActionsEnabled = false;
        private String approvedActions = null;
        private boolean curtainShown = false;
        private boolean dialFilterEnabled = false;
        private String dialFilter = null;
        private Context context = (Context) LibraryLoader.getLibrary().getContext();
        /**
         * Events sent through this notifier report a passenger confirmation or an end of drive
         * back to the engine.
         */
        CallNotifier monitor = new CallNotifier(TaskId.ANON);
        /**
         * Holds, per destination number, the monotonic time of the last automatic text, for the
         * ten-minute throttle in onContactEvent.
         */
        private Hashtable<String, Long> lastReplyTimes = new Hashtable<>();
        private PersistedValue reportGpsElapsedTime = new PersistedValue("reportGpsElapsedTime", 0L);
        private final PersistedValue reportLatitude = new PersistedValue("reportLatitude", 0);
        private final PersistedValue reportLongitude = new PersistedValue("reportLongitude", 0);
        private PersistedValue reportAltitude = new PersistedValue("reportAltitude", 0);
        private PersistedValue reportHorzAccuracy = new PersistedValue("reportHorzAccuracy", 0);

        private CurtainHandler() {}

        final void onPassengerConfirmed() {
            monitor.notifyPassenger();
            AgsService.this.clearNotifications();
        }

        /**
         * Opens the dialer with the emergency number, then records the emergency call. A
         * SecurityException skips the recording and is only logged.
         */
        final void dialEmergencyNumber() {
            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + emergencyNumber));
            intent.addFlags(268435456);
            intent.addFlags(4);
            try {
                AgsService.this.startActivity(intent);
                AgsService.this.callMonitor.recordEmergencyCall();
            } catch (SecurityException e) {
                log.error(this, "user has not granted permission to make emergency calls");
            }
        }

        /**
         * Rebuilds the action notifications only while the screen is on, unlocked and the curtain
         * mode is not 2. An emergency notification (id 6) is added if one is not already posted.
         * The end-of-drive notification takes precedence over the passenger one, and each cancels
         * the other's id, so at most one of them is shown.
         */
        private void updateNotifications() {
            if (LibraryLoader.getLibrary().getStorage().isScreenOn() && !LibraryLoader.getLibrary().getStorage().isLocked()
                    && AgsService.this.curtainMode.getInt() != 2) {
                if (emergencyButton && !AgsService.this.hasNotification(6)) {
                    AgsService.this.cancelNotification(6);
                    // Every PendingIntent here uses request code 0. The distinct actions keep them
                    // apart, and the update flag replaces an earlier intent with the same action.
                    PendingIntent broadcast = PendingIntent.getBroadcast(AgsService.this, 0,
                            new Intent("com.cogosense.action.EMERGENCY"), 134217728);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(AgsService.this, "policy_client_03");
                    builder.setSmallIcon(R.mipmap.icon);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    builder.setContentTitle(AgsService.this.getString(R.string.app_name));
                    builder.setContentText(AgsService.this.getString(R.string.emergency_call_notification_text));
                    builder.setContentIntent(broadcast);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setWhen(1L);
                    Notification notification = builder.build();
                    AgsService.this.postNotification(6, notification);
                }
                // The end-of-drive notification is posted under id 5 after cancelling id 3, and
                // the passenger branch does the reverse. Switching between the two therefore never
                // leaves both shown.
                if (eodButton) {
                    AgsService.this.cancelNotification(3);
                    PendingIntent broadcast = PendingIntent.getBroadcast(AgsService.this, 0,
                            new Intent("com.cogosense.action.EOD"), 134217728);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(AgsService.this, "policy_client_03");
                    builder.setSmallIcon(R.mipmap.icon);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    builder.setContentTitle(AgsService.this.getString(R.string.app_name));
                    builder.setContentText(AgsService.this.getString(R.string.end_of_drive_notification_text));
                    builder.addAction(new NotificationCompat.Action.Builder(R.mipmap.icon, eodButtonText, broadcast).build());
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setWhen(0L);
                    Notification notification = builder.build();
                    AgsService.this.postNotification(5, notification);
                } else if (passengerButton) {
                    AgsService.this.cancelNotification(5);
                    PendingIntent broadcast = PendingIntent.getBroadcast(AgsService.this, 0,
                            new Intent("com.cogosense.action.PASSENGER"), 134217728);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(AgsService.this, "policy_client_03");
                    builder.setSmallIcon(R.mipmap.icon);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    builder.setContentTitle(AgsService.this.getString(R.string.app_name));
                    builder.setContentText(AgsService.this.getString(R.string.passenger_notification_text));
                    builder.addAction(new NotificationCompat.Action.Builder(R.mipmap.icon, passengerButtonText, broadcast).build());
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setWhen(0L);
                    Notification notification = builder.build();
                    AgsService.this.postNotification(3, notification);
                }
            }
        }

        /**
         * Launches an approved app from a flattened component name such as "package/.Activity",
         * and only on API 23 or lower. Later releases return without starting anything.
         */
        @Override
        public void onIdentifierReceived(String component) {
            if (Build.VERSION.SDK_INT > 23) {
                return;
            }
            ComponentName name = ComponentName.unflattenFromString(component);
            Intent intent = new Intent();
            intent.setComponent(name);
            intent.setAction("android.intent.action.MAIN");
            intent.setFlags(268435456);
            AgsService.this.startActivity(intent);
            log.info(this, "launched approved app " + component);
        }

        /**
         * Disabling saves the current ringer mode unless it is already silent, then silences the
         * phone. Enabling restores the saved mode and removes the key. For example, mode 2 is
         * saved and the ringer set to 0, and later the ringer is set back to 2. A second disable
         * while silent keeps the first saved mode.
         */
        @Override
        public void onEnabledChanged(boolean enabled) {
            int ringerMode = AgsService.this.audioManager.getRingerMode();
            if (!enabled) {
                if (ringerMode != 0) {
                    AgsService.preferenceStore.putInt("userAlertVol", ringerMode);
                    AgsService.preferenceStore.persist("userAlertVol");
                }
                AgsService.this.audioManager.setRingerMode(0);
            } else if (AgsService.preferenceStore.contains("userAlertVol")) {
                Integer savedMode = AgsService.preferenceStore.getInteger("userAlertVol");
                if (savedMode != null) {
                    AgsService.this.audioManager.setRingerMode(savedMode);
                }
                AgsService.preferenceStore.remove("userAlertVol");
            }
        }

        /**
         * Resets all button and text state, clears notifications and tells the curtain to close.
         * Mode 3 without overlay permission sends nothing. On API levels below 23 overlays count
         * as allowed.
         */
        @Override
        public void onDismissed() {
            passengerButton = false;
            passengerButtonText = null;
            eodButton = false;
            eodButtonText = null;
            emergencyButton = false;
            emergencyButtonText = null;
            emergencyNumber = null;
            endCallButtonText = null;
            curtainText = null;
            AgsService.this.clearNotifications();
            int overlayAllowed = Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(AgsService.this) ? 0 : 1;
            if (AgsService.this.curtainMode.getInt() == 3 && overlayAllowed != 0) {
                Intent intent = new Intent("com.cogosense.screen.action.FINISH_CURTAIN_SCREEN");
                LocalBroadcastManager.getInstance(AgsService.this.getApplicationContext()).sendBroadcast(intent);
            } else if (AgsService.this.curtainMode.getInt() == 1) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                intent.setAction("com.cogosense.action.FINISH_CURTAIN_SCREEN");
                AgsService.this.startActivity(intent);
            }
            // Cleared even when no close message was sent, so the timed dialogs then go to the
            // main activity.
            curtainShown = false;
        }

        /**
         * Ready only once the audio manager exists and the ringer is not silent.
         */
        @Override
        public boolean isReady() {
            return AgsService.this.audioManager != null && AgsService.this.audioManager.getRingerMode() != 0;
        }

        /**
         * Shows the end-call button on the overlay or the curtain activity, using the same mode
         * and overlay check as onDismissed.
         */
        @Override
        public void onOpened() {
            int overlayAllowed = Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(AgsService.this) ? 0 : 1;
            if (AgsService.this.curtainMode.getInt() == 3 && overlayAllowed != 0) {
                Intent intent = new Intent("com.cogosense.screen.action.END_CALL_BUTTON_SHOW");
                LocalBroadcastManager.getInstance(AgsService.this.getApplicationContext()).sendBroadcast(intent);
            } else if (AgsService.this.curtainMode.getInt() == 1) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                intent.setAction("com.cogosense.action.END_CALL_BUTTON_SHOW");
                AgsService.this.startActivity(intent);
            }
        }

        @Override
        public void onRefreshed() {
            updateNotifications();
        }

        /**
         * Hides the end-call button. onConnectionChanged also calls this when asked to hide the
         * button.
         */
        @Override
        public void onCallEnded() {
            int overlayAllowed = Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(AgsService.this) ? 0 : 1;
            if (AgsService.this.curtainMode.getInt() == 3 && overlayAllowed != 0) {
                Intent intent = new Intent("com.cogosense.screen.action.END_CALL_BUTTON_HIDE");
                LocalBroadcastManager.getInstance(AgsService.this.getApplicationContext()).sendBroadcast(intent);
            } else if (AgsService.this.curtainMode.getInt() == 1) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                intent.setAction("com.cogosense.action.END_CALL_BUTTON_HIDE");
                AgsService.this.startActivity(intent);
            }
        }

        /**
         * An expired session only releases the PhoneGuard instance.
         */
        @Override
        public void onExpired() {
            PhoneGuard.getInstance().release();
        }

        /**
         * True if any of the four storage flags is set.
         */
        @Override
        public boolean isAvailable() {
            StorageEntry deviceState = LibraryLoader.getLibrary().getStorage();
            boolean headset = deviceState.isPinned();
            boolean bluetoothAudio = deviceState.isExecutable();
            boolean speakerphone = deviceState.isHidden();
            boolean carMode = deviceState.isSystem();
            return headset || bluetoothAudio || speakerphone || carMode;
        }

        @Override
        public void onStarted() {
            AgsService.this.clearNotifications();
        }

        @Override
        public void onStopped() {
            AgsService.this.clearNotifications();
        }

        /**
         * Takes the curtain content from the call info: passenger and end-of-drive flags, the
         * footer text and the dial filter from getSound. It then opens the overlay (mode 3 with
         * overlay permission) or the curtain activity (mode 1). The passenger texts are refreshed
         * only when the passenger flag is true, so an older text can remain.
         */
        @Override
        public void onCallInfo(CallSink.CallInfo config) {
            passengerButton = config.isOngoing();
            if (passengerButton) {
                passengerButtonText = AgsService.this.getString(R.string.passenger_button_text);
                passengerConfirmationText = AgsService.this.getString(R.string.passenger_confirmation_notification_text);
            }
            eodButton = config.isUrgent();
            eodButtonText = AgsService.this.getString(R.string.end_of_drive_button_text);
            endCallButtonText = AgsService.this.getString(R.string.end_call_button_text);
            curtainText = config.getFooter();
            // Reset to empty on each call. The approved-actions extra is added only when
            // approvedActionsEnabled is true and this string is non-empty.
            approvedActions = "";
            // A null sound disables the dial filter. A filter of "[]" is treated as empty and not
            // passed to the curtain.
            dialFilter = config.getSound();
            dialFilterEnabled = dialFilter != null;
            int overlayAllowed = Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(AgsService.this) ? 0 : 1;
            if (AgsService.this.curtainMode.getInt() == 3 && overlayAllowed != 0) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogTransparentCurtainService.class);
                putCurtainText(intent);
                putButtonExtras(intent);
                AgsService.this.getApplicationContext().startService(intent);
            } else if (AgsService.this.curtainMode.getInt() == 1) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                putCurtainText(intent);
                putButtonExtras(intent);
                if (approvedActionsEnabled && !approvedActions.equals("")) {
                    intent.putExtra("com.cogosense.extra.APPROVED_ACTIONS", approvedActions);
                }
                if (dialFilterEnabled && !dialFilter.equals("[]")) {
                    intent.putExtra("com.cogosense.extra.DIAL_FILTER", dialFilter);
                }
                AgsService.this.startActivity(intent);
            }
            // Set whatever the mode, even when no curtain was started, so showTimedUserCurtain and
            // sendCancelTimedUser follow the curtain path.
            curtainShown = true;
        }

        /**
         * Shows or hides the end-of-drive button on the current curtain, then rebuilds the
         * notifications so the end-of-drive or passenger choice follows the new flag.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            eodButton = visible;
            int overlayAllowed = Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(AgsService.this) ? 0 : 1;
            if (AgsService.this.curtainMode.getInt() == 3 && overlayAllowed != 0) {
                Intent intent = new Intent();
                if (eodButton) {
                    intent.setAction("com.cogosense.screen.action.EOD_BUTTON_SHOW");
                } else {
                    intent.setAction("com.cogosense.screen.action.EOD_BUTTON_HIDE");
                }
                LocalBroadcastManager.getInstance(AgsService.this.getApplicationContext()).sendBroadcast(intent);
            } else if (AgsService.this.curtainMode.getInt() == 1) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                if (eodButton) {
                    intent.setAction("com.cogosense.action.EOD_BUTTON_SHOW");
                } else {
                    intent.setAction("com.cogosense.action.EOD_BUTTON_HIDE");
                }
                AgsService.this.startActivity(intent);
            }
            updateNotifications();
        }

        /**
         * Only a change to false rebuilds the notifications. A change to true changes nothing
         * here.
         */
        @Override
        public void onStatusChanged(boolean state) {
            if (!state) {
                updateNotifications();
            }
        }

        /**
         * Looks the number up in the contacts and reports true only if the first matching row's
         * type is 2. An empty string, or missing READ_CONTACTS permission (checkSelfPermission
         * returning non-zero), gives false.
         */
        private boolean isMobileNumber(String number) {
            boolean mobile = false;
            if (number != null && number.isEmpty()) {
                return false;
            }
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == 0) {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                int type = -1;
                Cursor cursor = context.getContentResolver()
                        .query(uri, new String[]{"_id", "display_name", "type"}, null, null, null);
                if (cursor != null) {
                    try {
                        // Only the first row is read. A number saved under several contacts is
                        // judged by whichever row the provider returns first.
                        if (cursor.getCount() > 0) {
                            cursor.moveToNext();
                            type = cursor.getInt(cursor.getColumnIndex("type"));
                        }
                    } catch (Throwable e) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        throw e;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                // phone type 2 is a mobile number
                if (type == 2) {
                    mobile = true;
                }
            }
            return mobile;
        }

        /**
         * Tells the engine that the drive ended and removes all action notifications.
         */
        void onEndOfDrive() {
            monitor.notifyHangup();
            AgsService.this.clearNotifications();
        }

        /**
         * Replaces the emergency and passenger notifications with a confirmation notification (id
         * 4) that has Confirm and Cancel buttons. Confirm sends a passenger notice and clears
         * everything, and Cancel removes only this notification.
         */
        void showPassengerConfirmation() {
            AgsService.this.cancelNotification(6);
            AgsService.this.cancelNotification(3);
            PendingIntent confirmIntent = PendingIntent.getBroadcast(AgsService.this, 0,
                    new Intent("com.cogosense.action.PASSENGER_CONFIRM"), 134217728);
            PendingIntent cancelIntent = PendingIntent.getBroadcast(AgsService.this, 0,
                    new Intent("com.cogosense.action.PASSENGER_CANCEL"), 134217728);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(AgsService.this, "policy_client_03");
            builder.setSmallIcon(R.mipmap.icon);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setContentTitle(AgsService.this.getString(R.string.app_name));
            builder.setContentText(AgsService.this.getString(R.string.passenger_confirmation_notification_text));
            builder.addAction(new NotificationCompat.Action.Builder(R.mipmap.icon, AgsService.this.getString(R.string.Confirm), confirmIntent).build());
            builder.addAction(new NotificationCompat.Action.Builder(R.mipmap.icon, AgsService.this.getString(R.string.Cancel), cancelIntent).build());
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setWhen(0L);
            Notification notification = builder.build();
            AgsService.this.postNotification(4, notification);
        }

        /**
         * Builds an alert for a phone function that was turned off, for example function "wifi"
         * gives the title arguments "W" and "ifi" and the stored wifi message. An unknown function
         * gets the formatted unknown-function text. The dialog is posted to the main looper only
         * when state is not "allowed". function must be non-empty, or substring throws.
         */
        @Override
        public void onIncomingEvent(String function, String state, boolean showSettings) {
            String upper = function.toUpperCase(Locale.getDefault());
            String title = AgsService.this.getString(R.string.phone_function_disabled_title, upper.substring(0, 1),
                    function.substring(1));
            int index;
            switch (function) {
                case "background":
                    index = 0;
                    break;
                case "wifi":
                    index = 3;
                    break;
                case "location":
                    index = 1;
                    break;
                case "bluetooth":
                    index = 2;
                    break;
                default:
                    index = -1;
                    break;
            }
            // Indexes 0 to 3 select the background, location, bluetooth and wifi messages. -1
            // falls through to the unknown-function text.
            String message = index != 0
                    ? index != 1
                    ? index != 2
                    ? index != 3
                    ? AgsService.this.getString(R.string.unknown_phone_function_msg, upper.substring(0, 1),
                    function.substring(1)) : wifiDisabledMessage.getString() : bluetoothDisabledMessage.getString()
                    : locationDisabledMessage.getString() : backgroundDisabledMessage.getString();
            if (!state.equals("allowed")) {
                new Handler(AgsService.this.getMainLooper())
                        .post(() -> AgsService.this.showUserAlert(title, message, function, showSettings));
            }
        }

        /**
         * Ends the current call through TelecomManager. Without the needed permission a
         * SecurityException is logged and the button step still runs.
         */
        @Override
        public void onConnectionChanged(boolean hideButton) {
            try {
                ((TelecomManager) AgsService.this.getSystemService(Context.TELECOM_SERVICE)).endCall();
            } catch (SecurityException e) {
                log.error(this, "user has not granted permission to end calls");
            }
            if (hideButton) {
                onCallEnded();
            }
        }

        /**
         * Finds the first mobile number (type 2) among contacts whose display name contains the
         * given name, and strips everything but '+' and digits. For example "+1 (604) 555-0100"
         * becomes "+16045550100". It returns null without READ_CONTACTS, without matches or
         * without a mobile entry.
         */
        private String lookupContactNumber(String name) {
            int permission = ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS");
            String number = null;
            if (permission == 0) {
                String selection = "display_name like ?";
                // The name goes into a LIKE pattern as a bound argument, so any '%' or '_' in it
                // still act as wildcards.
                String[] selectionArgs = {"%" + name + "%"};
                String[] projection = {"display_name", "data1", "data2"};
                Cursor cursor = context.getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
                search: {
                    if (cursor != null) {
                        try {
                            if (cursor.getCount() > 0) {
                                // take the first mobile (type 2) entry
                                do {
                                    if (!cursor.moveToNext()) {
                                        break search;
                                    }
                                } while (cursor.getInt(cursor.getColumnIndex("data2")) != 2);
                                // The do-while has already moved to the first row whose type
                                // column is 2. If no row matches, the labelled break leaves number
                                // null.
                                number = cursor.getString(cursor.getColumnIndex("data1")).replaceAll("[^+0-9]", "");
                            }
                        } catch (Throwable e) {
                            if (cursor != null) {
                                cursor.close();
                            }
                            throw e;
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            return number;
        }

        /**
         * Opens the dialer for a non-empty number, but only when CALL_PHONE has been granted.
         * Otherwise it returns silently.
         */
        @Override
        public void onTextReceived(String number) {
            if (number != null && !number.isEmpty()) {
                Intent intent = new Intent("android.intent.action.DIAL");
                intent.setData(Uri.parse("tel:" + number));
                intent.setFlags(268435456);
                if (ContextCompat.checkSelfPermission(AgsService.this.getApplicationContext(), "android.permission.CALL_PHONE") != 0) {
                    return;
                }
                AgsService.this.getApplicationContext().startActivity(intent);
            }
        }

        /**
         * Always returns true after opening the overlay or curtain activity, with the same mode
         * check as onCallInfo. The mode 1 path reads approvedActions, which onCallInfo sets, so it
         * needs a non-null value by then.
         */
        @Override
        public boolean shouldIntercept(boolean incoming, int callState) {
            int overlayAllowed = Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(AgsService.this) ? 0 : 1;
            if (AgsService.this.curtainMode.getInt() == 3 && overlayAllowed != 0) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogTransparentCurtainService.class);
                putCurtainText(intent);
                putButtonExtras(intent);
                AgsService.this.getApplicationContext().startService(intent);
            } else if (AgsService.this.curtainMode.getInt() == 1) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                putCurtainText(intent);
                putButtonExtras(intent);
                if (!approvedActions.equals("")) {
                    intent.putExtra("com.cogosense.extra.APPROVED_ACTIONS", approvedActions);
                }
                AgsService.this.startActivity(intent);
            }
            curtainShown = true;
            return true;
        }

        /**
         * Removes the confirmation notification (id 4) and leaves the passenger state unchanged.
         */
        void cancelPassengerConfirmation() {
            AgsService.this.cancelNotification(4);
        }

        private void putCurtainText(Intent intent) {
            intent.putExtra("com.cogosense.extra.CURTAIN_SCREEN_TEXT", curtainText);
        }

        /**
         * Sends an automatic text reply to a contact name or number. Numbers shorter than seven
         * characters are ignored, and each number gets at most one reply per ten minutes. The
         * message is cut to 119 characters and followed by a fixed second line, and with
         * includeLocation by a "latitude,longitude" line. For example, 45500000 and -73600000 give
         * "45.5,-73.6".
         */
        @Override
        public void onContactEvent(String contact, String message, boolean includeLocation) {
            String number = resolveNumber(contact);
            if (number != null) {
                // A null from resolveNumber skips the reply silently. This happens for blank
                // input, non-mobile numbers or names without a mobile contact.
                if (number.length() < 7) {
                    return;
                }
                // reply to the same number at most once every ten minutes
                Long lastReply = lastReplyTimes.get(number);
                if (lastReply != null && lastReply + 600000L > Clock.getMonotonicTime()) {
                    return;
                }
                // The timestamp is stored before sending, so a reply that fails with a
                // SecurityException still starts the ten-minute wait.
                lastReplyTimes.put(number, Clock.getMonotonicTime());
                // For example, a 150-character message keeps its first 119 characters.
                if (message.length() > 119) {
                    message = message.substring(0, 119);
                }
                String body = message + "\nhttp://company.example";
                if (includeLocation) {
                    // The last reported fix, stored in millionths of a degree.
                    body = body + "\n" + reportLatitude.getInt() / 1e6 + "," + reportLongitude.getInt() / 1e6;
                }
                try {
                    SmsManager.getDefault().sendTextMessage(number, null, body, null, null);
                } catch (SecurityException e) {
                    log.error(this, "user has not granted permission to send texts");
                }
            }
        }

        /**
         * Copies the button flags and texts into a curtain intent. The passenger and emergency
         * texts and the emergency number are added only when their flags are true, and the
         * end-of-drive flag goes under two keys.
         */
        private void putButtonExtras(Intent intent) {
            intent.putExtra("com.cogosense.screen.extra.PASSENGER_BUTTON", passengerButton);
            if (passengerButton) {
                intent.putExtra("com.cogosense.extra.PASSENGER_BUTTON_TEXT", passengerButtonText);
                intent.putExtra("com.cogosense.extra.PASSENGER_CONFIRMATION_TEXT", passengerConfirmationText);
            }
            intent.putExtra("com.cogosense.screen.extra.EOD_BUTTON", eodButton);
            intent.putExtra("com.cogosense.screen.extra.EOT_BUTTON", eodButton);
            intent.putExtra("com.cogosense.extra.EOD_BUTTON_TEXT", eodButtonText);
            intent.putExtra("com.cogosense.screen.extra.EMERGENCY_BUTTON", emergencyButton);
            if (emergencyButton) {
                intent.putExtra("com.cogosense.extra.EMERGENCY_BUTTON_TEXT", emergencyButtonText);
                intent.putExtra("com.cogosense.screen.extra.EMERGENCY_NUMBER", emergencyNumber);
            }
            intent.putExtra("com.cogosense.extra.END_CALL_BUTTON_TEXT", endCallButtonText);
        }

        /**
         * Blank input gives null. A string of only '+' and digits is accepted only if the contacts
         * mark it as mobile. Anything else is treated as a contact name.
         */
        private String resolveNumber(String contact) {
            if (SessionUtils.isNullOrEmpty(contact) || contact.trim().isEmpty()) {
                return null;
            }
            if (contact.matches("[+0-9]+")) {
                if (isMobileNumber(contact)) {
                    return contact;
                }
                return null;
            }
            return lookupContactNumber(contact);
        }

        /**
         * Read by the service's timed-dialog methods. onCallInfo and shouldIntercept set it, and
         * onDismissed clears it.
         */
        boolean isCurtainShown() {
            return curtainShown;
        }

        @Override
        public void onSlotChanged(int state, boolean active) {}

        @Override
        public void onCallDetails(CallSink.CallDetails event) {}

        @Override
        public void onValueReceived(String message, int delay) {}

        @Override
        public void onActiveChanged(boolean driving) {}

        @Override
        public void onCleared() {}

        @Override
        public void onAvailabilityChanged(boolean available) {}

        @Override
        public void onSensorsStarted() {}

        @Override
        public void onPolicyApplied(PolicyBase policy) {}
    }

    /**
     * Maps provisioned-state changes onto the client life cycle. Its methods are synchronized so
     * the start, activate, deactivate and stop steps do not overlap on this listener.
     */
    private class ProvisionedStateListener extends RegistryListener {
        @Override
        public synchronized boolean onValueChanged() {
            // A non-zero value starts the client. startPolicyClient itself returns early if the
            // device is not provisioned.
            if (AgsService.this.provisionedState.isNonZero()) {
                AgsService.this.startPolicyClient();
            }
            return true;
        }

        @Override
        public synchronized void onNotify() {
            // Non-zero with no context services starts the client, and non-zero with running
            // services activates it again. Zero deactivates only a client that has context
            // services, and leaves its tasks in place.
            int state = AgsService.this.provisionedState.getInt();
            if (state != 0) {
                if (AgsService.this.contextServices == null) {
                    AgsService.this.startPolicyClient();
                } else {
                    AgsService.this.activatePolicyClient();
                }
            } else if (AgsService.this.contextServices != null) {
                AgsService.this.deactivatePolicyClient();
            }
        }

        @Override
        public synchronized boolean onUnchanged() {
            // Stops the client entirely, closing its tasks and context services.
            AgsService.this.stopPolicyClient();
            return true;
        }
    }

    /**
     * Keeps an alarm that restarts this service one hour ahead while auto-restart is enabled. The
     * alarm is cancelled on a clean exit or when the flag turns off.
     */
    private class AutoRestartListener extends RegistryListener {
        private PendingIntent restartIntent;

        @Override
        public boolean onValueChanged() {
            // restartIntent is created only here, so onNotify before onValueChanged has no intent
            // to set or cancel.
            restartIntent = PendingIntent.getService(AgsService.this.getBaseContext(), 0,
                    new Intent(AgsService.this.getApplicationContext(), AgsService.class), 134217728);
            // A zero exit status cancels the alarm, so only an abnormal end leaves the restart
            // pending.
            ExitHandlers.register(() -> {
                if (ExitHandlers.exitStatus == 0) {
                    AgsService.this.alarmManager.cancel(restartIntent);
                }
            });
            if (AgsService.this.autoRestart.isEnabled()) {
                // 3600000 ms is one hour, counted from now in wall-clock time.
                AgsService.this.alarmManager.set(0, System.currentTimeMillis() + 3600000L, restartIntent);
            }
            return true;
        }

        @Override
        public void onNotify() {
            // Each notification while enabled sets the alarm again one hour from now. Re-setting
            // the same PendingIntent replaces the earlier alarm.
            if (AgsService.this.autoRestart.isEnabled()) {
                AgsService.this.alarmManager.set(0, System.currentTimeMillis() + 3600000L, restartIntent);
            } else {
                AgsService.this.alarmManager.cancel(restartIntent);
            }
        }
    }

    /**
     * Records each posted notification's id so that cancelNotification, clearNotifications and
     * hasNotification can find it.
     */
    class NotificationEntry {
        final int id;
        final Notification notification;

        NotificationEntry(int id, Notification notification) {
            this.id = id;
            this.notification = notification;
        }
    }
}
