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

import com.drarotec.policy.battery.BatteryMonitor;
import com.drarotec.policy.display.ScreenMonitor;
import com.drarotec.policy.location.LocationMonitor;
import com.drarotec.policy.permissions.PermissionGuard;
import com.drarotec.policy.push.PushClient;
import com.drarotec.policy.screen.CogCurtainScreen;
import com.drarotec.policy.sensor.SensorMonitor;
import com.aegismobility.guardian.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import lib.mobile.core.env.DeviceInfo;
import lib.mobile.core.env.Platform;
import lib.mobile.core.env.ShutdownHooks;
import lib.mobile.core.fulfillment.Fulfillment;
import lib.mobile.core.io.MarkerFile;
import lib.mobile.core.logging.LogCategory;
import lib.mobile.core.logging.Logger;
import lib.mobile.core.logging.events.LogEvent;
import lib.mobile.core.messaging.SmsMessage;
import lib.mobile.core.settings.PreferenceStore;
import lib.mobile.core.settings.Setting;
import lib.mobile.core.settings.SettingListener;
import lib.mobile.core.tasks.Task;
import lib.mobile.core.tasks.TaskId;
import lib.mobile.core.tasks.TaskManager;
import lib.mobile.core.tasks.TaskMessage;
import lib.mobile.core.time.Clock;
import lib.mobile.policy.curtain.CallMonitor;
import com.drarotec.policy.CurtainCallbacks;
import lib.mobile.policy.engine.PolicyDefaults;
import lib.mobile.policy.engine.PolicyEngine;
import lib.mobile.policy.logging.PolicyLogCategory;
import lib.platform.features.Features;

public class AgsService extends Service {
    private static PreferenceStore preferenceStore;
    private static AgsService instance;
    private static IntentFilter actionFilter = new IntentFilter();
    private ForegroundNotifier foregroundNotifier;
    private AlarmManager alarmManager;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private Logger log;
    NotificationManager notificationManager;
    private Setting curtainMode;
    CallMonitor callMonitor;
    CurtainHandler curtainHandler;
    private PushClient pushClient;
    private boolean appUpdated;
    private Setting appVersion;
    private ContextServices contextServices;
    private TaskId legacyTaskId;
    private TaskId screenTaskId;
    private TaskId sensorTaskId;
    private TaskId policyMonitorTaskId;
    private TaskId locationTaskId;
    private TaskId batteryTaskId;
    private PermissionGuard permissionGuard;
    private TaskId extraTaskId;
    private BroadcastReceiver actionReceiver = new PolicyActionReceiver(this);
    private Setting autoRestart = new Setting("MARE", false);
    private Setting provisionedState = new Setting("provisionedState", 0);
    private Setting screenMonitoring = new Setting("MROME", false);
    ArrayList<NotificationEntry> notifications = new ArrayList<>();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private Setting dftSetting = new Setting("DFT", 3.0F);
    private Setting rasFlag = new Setting("RAS", false);
    private Setting updateAvailable = new Setting("UAS", false);
    private Setting updateApkPath = new Setting("UAP", "undefined");
    private Handler policyHandler = new PolicyHandler(this, Looper.getMainLooper());
    List<Fulfillment> pendingFulfillments = new LinkedList<>();

    static {
        // These are the actions carried by the notification PendingIntents; they are handled by
        // actionReceiver.
        actionFilter.addAction("com.cogosense.action.EMERGENCY");
        actionFilter.addAction("com.cogosense.action.PASSENGER");
        actionFilter.addAction("com.cogosense.action.PASSENGER_CONFIRM");
        actionFilter.addAction("com.cogosense.action.PASSENGER_CANCEL");
        actionFilter.addAction("com.cogosense.action.EOD");
    }

    final void installPendingUpdate() {
        String apkPath = updateApkPath.getString();
        File file = new File(apkPath);
        boolean exists = file.exists();
        int needsInstall = 0;
        // A missing file resets the path to its "undefined" sentinel and clears the flag, so no
        // retry happens on the next start.
        if (!exists) {
            updateApkPath.setString("undefined");
            updateApkPath.save();
            updateAvailable.setBoolean(false);
            updateAvailable.save();
            return;
        }
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
            PackageInfo packageInfo = packageManager.getPackageInfo("com.drarotec.policy", 0);
            // an archive matching the installed version has already been applied
            if (packageArchiveInfo.versionName.equals(packageInfo.versionName)
                    && packageArchiveInfo.versionCode == packageInfo.versionCode) {
                updateApkPath.setString("undefined");
                updateApkPath.save();
                updateAvailable.setBoolean(false);
                updateAvailable.save();
                // The flags are already cleared, so a failed delete leaves the file on disk
                // without retriggering an install.
                if (!file.delete()) {
                    log.error(this, "unable to delete file: " + file.getPath());
                }
            } else {
                needsInstall = 1;
            }
        } catch (Exception ignored) {}
        if (needsInstall != 0) {
            Intent intent = new Intent(this, ApkInstallActivity.class);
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
        // Only the first live instance is recorded; see setInstance.
        setInstance(this);
        // Mode 1 uses the curtain screen activity, mode 3 the overlay service, and mode 2
        // suppresses the notification buttons.
        curtainMode = new Setting("activeOmce", 1);
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it.
            registerReceiver(actionReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, actionFilter);
        }
        alarmManager = (AlarmManager) getSystemService("alarm");
        notificationManager = (NotificationManager) getSystemService("notification");
        audioManager = (AudioManager) getApplicationContext().getSystemService("audio");
        if (foregroundNotifier == null) {
            foregroundNotifier = new ForegroundNotifier(this);
        }
        startForeground(1234, foregroundNotifier.getNotification());
        curtainHandler = new CurtainHandler();
        log = new Logger(LogCategory.SERVICE);
        log.info(this, "Policy Service starting");
        // Any stored provisioned state is reset to 0 before the listener attaches, so activation
        // comes only from the delayed OR in startPolicyClient and never from a value left by a
        // previous run.
        if (provisionedState.isSet()) {
            provisionedState.setInt(0);
        }
        provisionedState.addListener(new ProvisionedStateListener());
        pushClient = new PushClient();
        appUpdated = false;
        appVersion = new Setting("appVersion", 0);
        // appUpdated is true only on the first start after the version code changes. It stops
        // recovery from a "killed" marker written by the previous version.
        if (CogApplication.getVersionCode() != appVersion.getInt()) {
            Setting version = appVersion;
            version.setInt(CogApplication.getVersionCode());
            version.save();
            appUpdated = true;
        }
        startPush();
        log.info(this, "starting the Acorn Android service");
        if (Features.killAlarmEnabled()) {
            // The alarm runs only when the process ends without a clean shutdown. It puts the
            // notifier into its killed state and plays the warning sound.
            ShutdownHooks.add(() -> {
                if (!ShutdownHooks.cleanShutdown) {
                    foregroundNotifier.onProcessKilled();
                    playKilledAlarm();
                }
            });
        }
        callMonitor = new CallMonitor(TaskId.POLICY);
        autoRestart.addListener(new AutoRestartListener());
        preferenceStore = PreferenceStore.getInstance();
    }

    @Override
    public void onDestroy() {
        Logger.warn(LogCategory.SERVICE, AgsService.class, "Service is being destroyed");
        // Resetting the flag to 0 on an orderly destroy means the next start does not log an
        // unexpected restart.
        Setting unexpectedRestart = new Setting("unexpectedRestart", 0);
        unexpectedRestart.setInt(0);
        unexpectedRestart.save();
        // Settings are released here, before stopPolicyClient runs. That method sets dftSetting
        // and the other update settings to null, so swapping the order would throw.
        autoRestart.release();
        dftSetting.release();
        unregisterReceiver(actionReceiver);
        setInstance(null);
        stopPolicyClient();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action other than LAUNCH_MAIN, only keeps the service running.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.cogosense.action.LAUNCH_MAIN")) {
                Intent mainIntent = new Intent(getApplicationContext(), CogMainActivity.class);
                mainIntent.addFlags(268435456);
                startActivity(mainIntent);
            }
        }
        return 1;
    }

    private void cancelNotification(int id) {
        mainHandler.post(new CancelNotificationRunnable(this, id));
    }

    private boolean hasNotification(int id) {
        // The list is iterated through a snapshot array, not directly.
        NotificationEntry[] entries = notifications.toArray(new NotificationEntry[0]);
        for (NotificationEntry entry : entries) {
            if (entry.id == id) {
                return true;
            }
        }
        return false;
    }

    private void activatePolicyClient() {
        log.info(this, "activating policy client - starting context services");
        // The foreground notification is restored here because deactivation removes it with
        // stopForeground.
        startForeground(1234, foregroundNotifier.getNotification());
        CogApplication.getServiceController().startContextServices();
        // contextServices is created only in startPolicyClient, so activation must not run before
        // the policy client has been started.
        contextServices.start();
        // The "killed" marker decides recovery. If it is found, the call monitor resumes, unless
        // this is the first start after a version change, when the marker may belong to the older
        // build. If it is not found, it is created for the next start.
        MarkerFile killedFile = new MarkerFile(DeviceInfo.getDataDir(), "killed");
        if (killedFile.exists()) {
            if (!appUpdated) {
                recoverFromKill();
            }
        } else {
            try {
                killedFile.create();
            } catch (IOException e) {
                log.error(this, "unable to create \"killed\" file");
            }
        }
    }

    private void clearNotifications() {
        mainHandler.post(new ClearNotificationsRunnable(this));
    }

    /**
     * A flag of 1 found at start means the last run ended without clearing it, so an event is
     * sent. The flag is set to 1 for this run and cleared by a shutdown hook or by onDestroy.
     */
    private void trackUnexpectedRestart() {
        Setting unexpectedRestart = new Setting("unexpectedRestart", 0);
        if (unexpectedRestart.getInt() == 1) {
            LogEvent event = new LogEvent("auto start", null, "Unexpected restart", null);
            TaskManager.getInstance().send(TaskId.EVENTS, event, TaskId.POLICY);
        }
        unexpectedRestart.setInt(1);
        unexpectedRestart.save();
        ShutdownHooks.add(() -> {
            Setting restartFlag = new Setting("unexpectedRestart", 0);
            restartFlag.setInt(0);
            restartFlag.save();
        });
    }

    private void deactivatePolicyClient() {
        log.info(this, "deactivating policy client - stopping context services");
        contextServices.stop();
        CogApplication.getServiceController().stopContextServices();
        stopForeground(true);
    }

    /**
     * The calling thread blocks, checking every 100 ms, until playback ends. The null check stops
     * a second alarm from starting while one plays.
     */
    private void playKilledAlarm() {
        if (mediaPlayer == null) {
            audioManager.setRingerMode(2);
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.hesdead);
            mediaPlayer.start();
            while (mediaPlayer.isPlaying()) {
                DeviceInfo.sleep(100L);
            }
            mediaPlayer = null;
        }
    }

    private void startPush() {
        pushClient.register();
    }

    private void recoverFromKill() {
        if (autoRestart.getBoolean()) {
            curtainHandler.monitor.resume();
        }
    }

    /**
     * Task ids are captured before initialize. All monitors are initialized before any is started,
     * so none starts while another is uninitialized.
     */
    private void startPolicyClient() {
        log.info(this, "starting policy client");
        if (!provisionedState.isSet()) {
            log.info(this, "device not provisioned - waiting for provisioning");
            return;
        }
        if (CogApplication.getServiceController().isOtaRunning()) {
            log.info(this, "Acorn OTA already running - ignoring start request");
            return;
        }
        contextServices = new ContextServices();
        // Ten seconds after setup, bit 1 is ORed into the provisioned state. That fires onChanged,
        // which calls activatePolicyClient. Activation therefore always follows this method, so
        // contextServices is non-null when it starts.
        new Handler().postDelayed(() -> {
            Setting state = this.provisionedState;
            state.setInt(state.getInt() | 1);
        }, 10000L);
        PolicyEngine.getInstance().setCallbacks(curtainHandler);
        CogApplication.getServiceController().setPolicyClientRunning(true);
        SensorMonitor sensorMonitor = new SensorMonitor();
        sensorTaskId = sensorMonitor.getTaskId();
        PolicyMonitor policyMonitor = new PolicyMonitor();
        policyMonitor.setHandler(policyHandler);
        policyMonitorTaskId = policyMonitor.getTaskId();
        LocationMonitor locationMonitor = new LocationMonitor(getApplicationContext());
        locationTaskId = locationMonitor.getTaskId();
        BatteryMonitor batteryMonitor = new BatteryMonitor();
        batteryTaskId = batteryMonitor.getTaskId();
        sensorMonitor.initialize();
        policyMonitor.initialize();
        locationMonitor.initialize();
        batteryMonitor.initialize();
        sensorMonitor.start();
        policyMonitor.start();
        locationMonitor.start();
        batteryMonitor.start();
        permissionGuard = new PermissionGuard(getApplicationContext());
        if (Features.restartTrackingEnabled()) {
            trackUnexpectedRestart();
        }
        screenMonitoring.addListener(new ScreenSensorListener());
        // A pending RAS launch takes precedence, and the update install is tried only when there
        // is none.
        if (rasFlag.getBoolean()) {
            launchRasActivity();
        } else if (updateAvailable.getBoolean()) {
            installPendingUpdate();
        }
        if (Build.MANUFACTURER.startsWith("Sonim") && (Build.MODEL.startsWith("XP6") || Build.MODEL.startsWith("XP7"))) {
            log.info(this, "activate Sonim policy task");
            SonimPolicy sonimPolicy = new SonimPolicy(getApplicationContext());
            sonimPolicy.initialize();
            sonimPolicy.start();
        }
        Intent intent = new Intent(getApplicationContext(), CogMainActivity.class);
        intent.setFlags(268435456);
        intent.setAction("com.cogosense.action.POLICY_CLIENT_STARTED");
        getApplicationContext().startActivity(intent);
    }

    private void stopPolicyClient() {
        if (CogApplication.getServiceController().areContextServicesRunning()) {
            CogApplication.getServiceController().stopContextServices();
        }
        // After this point installPendingUpdate and the RAS check cannot run on this instance,
        // because their settings are null.
        dftSetting = null;
        rasFlag = null;
        updateAvailable = null;
        updateApkPath = null;
        PermissionGuard guard = this.permissionGuard;
        if (guard != null) {
            guard.release();
            this.permissionGuard = null;
        }
        screenMonitoring.release();
        // A task id is cleared only when TaskManager still knows the task. If getTask returns
        // null, the id is kept.
        if (legacyTaskId != null) {
            Task task = TaskManager.getInstance().getTask(legacyTaskId);
            if (task != null) {
                task.setActive(false);
                legacyTaskId = null;
            }
        }
        if (sensorTaskId != null) {
            Task task = TaskManager.getInstance().getTask(sensorTaskId);
            if (task != null) {
                task.setActive(false);
                sensorTaskId = null;
            }
        }
        if (policyMonitorTaskId != null) {
            Task task = TaskManager.getInstance().getTask(policyMonitorTaskId);
            if (task != null) {
                task.setActive(false);
                policyMonitorTaskId = null;
            }
        }
        if (extraTaskId != null) {
            Task task = TaskManager.getInstance().getTask(extraTaskId);
            if (task != null) {
                task.setActive(false);
                extraTaskId = null;
            }
        }
        if (locationTaskId != null) {
            Task task = TaskManager.getInstance().getTask(locationTaskId);
            if (task != null) {
                task.setActive(false);
                locationTaskId = null;
            }
        }
        if (batteryTaskId != null) {
            Task task = TaskManager.getInstance().getTask(batteryTaskId);
            if (task != null) {
                task.setActive(false);
                batteryTaskId = null;
            }
        }
        PolicyEngine.getInstance().shutdown();
        CogApplication.getServiceController().release();
        contextServices = null;
    }

    final void launchRasActivity() {
        Intent intent = new Intent(this, RasActivity.class);
        intent.setFlags(268435456);
        startActivity(intent);
    }

    public static synchronized AgsService getInstance() {
        return instance;
    }

    public void completeFulfillment(int id) {
        completeFulfillment(id, (Hashtable<String, Object>) null);
    }

    public static ForegroundNotifier getForegroundNotifier() {
        if (getInstance() != null) {
            return getInstance().foregroundNotifier;
        }
        return null;
    }

    /**
     * A null notification is dropped. Nothing is posted unless the "MUNE" preference is true, and
     * it defaults to false.
     */
    private void postNotification(int id, Notification notification) {
        if (notification == null) {
            return;
        }
        if (!CogApplication.getContext().getSharedPreferences("Acorn", 0).getBoolean("MUNE", false)) {
            return;
        }
        mainHandler.post(new PostNotificationRunnable(this, id, notification));
    }

    private void showUserAlert(String title, String message, String service, boolean showSettings) {
        Logger.info(LogCategory.SERVICE, AgsService.class, "launching user alert dialog");
        Intent intent = new Intent(getApplicationContext(), CogMainActivity.class);
        intent.setFlags(268435456);
        intent.setAction("com.aegismobility.action.ALERTUSER");
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("service", service);
        intent.putExtra("showSettings", showSettings);
        getApplicationContext().startActivity(intent);
    }

    public void showTimedUserDialog(String message, int delay, TaskId task) {
        Logger.info(LogCategory.SERVICE, AgsService.class, "launching timed user dialog");
        // While the curtain is up, mode 3 goes to the overlay service and mode 1 to the curtain
        // screen. Any other mode sends nothing. With no curtain, the main activity shows the
        // dialog.
        if (curtainHandler.isCurtainShown()) {
            if (curtainMode.getInt() == 3) {
                Intent intent = new Intent(getApplicationContext(), CogTransparentCurtainService.class);
                intent.setFlags(268435456);
                intent.setAction("com.aegismobility.action.TIMEDUSER");
                intent.putExtra("message", message);
                intent.putExtra("delay", delay);
                intent.putExtra("taskName", task.getName());
                getApplicationContext().startService(intent);
            } else if (curtainMode.getInt() == 1) {
                Intent intent = new Intent(getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                intent.setAction("com.aegismobility.action.TIMEDUSER");
                intent.putExtra("message", message);
                intent.putExtra("delay", delay);
                intent.putExtra("taskName", task.getName());
                getApplicationContext().startActivity(intent);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), CogMainActivity.class);
            intent.setFlags(268435456);
            intent.setAction("com.aegismobility.action.TIMEDUSER");
            intent.putExtra("message", message);
            intent.putExtra("delay", delay);
            intent.putExtra("taskName", task.getName());
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * The first writer wins: a non-null service replaces the reference only when none is held.
     * Passing null always clears it, so onDestroy can release it.
     */
    private static synchronized void setInstance(AgsService service) {
        if (AgsService.instance == null || service == null) {
            AgsService.instance = service;
        }
    }

    /**
     * The fulfillment is kept until completed, cancelled or pruned once expired. Its timeout is
     * the dialog delay plus 5000; for example, a delay of 10000 gives 15000. Its hashCode travels
     * as the "fullfilmentId" extra and is the key later passed back.
     */
    public void showTimedUserDialog(String message, int delay, Class<?> target, Fulfillment fulfillment) {
        Logger.info(LogCategory.SERVICE, AgsService.class, "launching timed user dialog");
        fulfillment.setTimeout(delay + 5000);
        pendingFulfillments.add(fulfillment);
        Intent intent = new Intent(getApplicationContext(), target);
        intent.setFlags(268435456);
        intent.setAction("com.aegismobility.action.TIMEDUSER");
        intent.putExtra("message", message);
        intent.putExtra("delay", delay);
        intent.putExtra("fullfilmentId", fulfillment.hashCode());
        String name = target.getName();
        // Only these three targets are launched. For any other target an error is logged, but the
        // fulfillment stays queued until it expires.
        if (!name.equals(CogMainActivity.class.getName()) && !name.equals(CogCurtainScreen.class.getName())) {
            if (name.equals(CogTransparentCurtainService.class.getName())) {
                getApplicationContext().startService(intent);
            } else {
                Logger.error(LogCategory.SERVICE, AgsService.class,
                        "unsupported class name for launching the timed alert dialog, class: " + name);
            }
        } else {
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * The scan matches by hashCode, so every entry with that code is marked cancelled, run on the
     * main looper and removed. Expired entries met on the way are pruned too.
     */
    public void cancelFulfillment(int id) {
        Iterator<Fulfillment> iterator = pendingFulfillments.iterator();
        while (iterator.hasNext()) {
            Fulfillment fulfillment = iterator.next();
            if (fulfillment.hashCode() == id) {
                fulfillment.put(Fulfillment.RESULT, "cancelled");
                new Handler(Looper.getMainLooper()).post(fulfillment);
                iterator.remove();
                continue;
            }
            if (fulfillment.isExpired()) {
                iterator.remove();
            }
        }
    }

    /**
     * Entries from the map are copied into the matching fulfillment before it runs on the main
     * looper. A null map runs it unchanged. Expired entries are pruned during the same scan.
     */
    public void completeFulfillment(int id, Hashtable<String, Object> hashtable) {
        Iterator<Fulfillment> iterator = pendingFulfillments.iterator();
        while (iterator.hasNext()) {
            Fulfillment fulfillment = iterator.next();
            if (fulfillment.hashCode() == id) {
                if (hashtable != null) {
                    for (String key : hashtable.keySet()) {
                        fulfillment.put(key, hashtable.get(key));
                    }
                }
                new Handler(Looper.getMainLooper()).post(fulfillment);
                iterator.remove();
                continue;
            }
            if (fulfillment.isExpired()) {
                iterator.remove();
            }
        }
    }

    /**
     * Routing matches showTimedUserDialog, so a cancel reaches the same component that showed the
     * dialog.
     */
    public void cancelTimedUserDialog(TaskId task) {
        Logger.info(LogCategory.SERVICE, AgsService.class, "cancelling timed user dialog");
        if (curtainHandler.isCurtainShown()) {
            if (curtainMode.getInt() == 3) {
                Intent intent = new Intent(getApplicationContext(), CogTransparentCurtainService.class);
                intent.setFlags(268435456);
                intent.setAction("com.aegismobility.action.CANCELTIMEDUSER");
                intent.putExtra("taskName", task.getName());
                getApplicationContext().startService(intent);
            } else if (curtainMode.getInt() == 1) {
                Intent intent = new Intent(getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                intent.setAction("com.aegismobility.action.CANCELTIMEDUSER");
                intent.putExtra("taskName", task.getName());
                getApplicationContext().startActivity(intent);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), CogMainActivity.class);
            intent.setFlags(268435456);
            intent.setAction("com.aegismobility.action.CANCELTIMEDUSER");
            intent.putExtra("taskName", task.getName());
            getApplicationContext().startActivity(intent);
        }
    }

    public static void updateDeviceInfo(String first, String second, String third) {
        DeviceInfo.update(first, second, third);
        DeviceInfo.save();
    }

    /**
     * Only the six standard buckets are named. Any other density, such as 213, returns "".
     */
    public static String getDensityName(DisplayMetrics metrics) {
        int densityDpi = metrics.densityDpi;
        return densityDpi != 120
                ? densityDpi != 160
                ? densityDpi != 240
                ? densityDpi != 320 ? densityDpi != 480 ? densityDpi != 640 ? "" : "xxxhdpi" : "xxhdpi" : "xhdpi"
                : "hdpi" : "mdpi" : "ldpi";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class PolicyMessage extends TaskMessage {}

    public static class StatusMessage extends TaskMessage {}

    /**
     * This class holds the curtain configuration from the last showCurtain. It forwards curtain
     * changes to whichever component curtain mode selects.
     */
    class CurtainHandler implements CurtainCallbacks {
        private Logger log = new Logger(PolicyLogCategory.CURTAIN);
        Setting backgroundDisabledMessage = new Setting("PBSDNT", PolicyDefaults.BACKGROUND_DISABLED_MESSAGE);
        Setting locationDisabledMessage = new Setting("PLSDNT", PolicyDefaults.LOCATION_DISABLED_MESSAGE);
        Setting bluetoothDisabledMessage = new Setting("PBTSDNT", PolicyDefaults.BLUETOOTH_DISABLED_MESSAGE);
        Setting wifiDisabledMessage = new Setting("PWFDNT", PolicyDefaults.WIFI_DISABLED_MESSAGE);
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
        private Context context = (Context) Platform.get().getContext();
        CallMonitor monitor = new CallMonitor(TaskId.POLICY);
        private Hashtable<String, Long> lastReplyTimes = new Hashtable<>();
        private Setting reportGpsElapsedTime = new Setting("reportGpsElapsedTime", 0L);
        private final Setting reportLatitude = new Setting("reportLatitude", 0);
        private final Setting reportLongitude = new Setting("reportLongitude", 0);
        private Setting reportAltitude = new Setting("reportAltitude", 0);
        private Setting reportHorzAccuracy = new Setting("reportHorzAccuracy", 0);

        private CurtainHandler() {}

        final void onPassengerConfirmed() {
            monitor.confirmPassenger();
            AgsService.this.clearNotifications();
        }

        /**
         * The emergency call is recorded only after the dialer starts. A SecurityException is
         * logged and nothing is recorded.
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

        private void updateNotifications() {
            // Notifications are refreshed only while the screen is on, the user is present and
            // curtain mode is not 2.
            if (Platform.get().getDeviceState().isScreenOn() && Platform.get().getDeviceState().isUserPresent()
                    && AgsService.this.curtainMode.getInt() != 2) {
                // The emergency notification (id 6) is posted only if it is not already listed.
                if (emergencyButton && !AgsService.this.hasNotification(6)) {
                    AgsService.this.cancelNotification(6);
                    // Every broadcast uses request code 0. The intents differ only by action,
                    // which keeps each PendingIntent distinct.
                    PendingIntent broadcast = PendingIntent.getBroadcast(AgsService.this, 0,
                            new Intent("com.cogosense.action.EMERGENCY"), 134217728);
                    androidx.core.app.g.d_2 builder = new androidx.core.app.g.d_2(AgsService.this, "policy_client_03");
                    builder.d(R.mipmap.icon);
                    builder.e(1);
                    builder.c(DeviceInfo.getAppName());
                    builder.b(AgsService.this.getString(R.string.emergency_call_notification_text));
                    builder.a(broadcast);
                    builder.c(2);
                    builder.a(1L);
                    Notification notification = builder.a();
                    AgsService.this.postNotification(6, notification);
                }
                // The end-of-drive notification (id 5) and the passenger notification (id 3)
                // exclude each other: each cancels the other's id. End of drive wins when both are
                // enabled.
                if (eodButton) {
                    AgsService.this.cancelNotification(3);
                    PendingIntent broadcast = PendingIntent.getBroadcast(AgsService.this, 0,
                            new Intent("com.cogosense.action.EOD"), 134217728);
                    androidx.core.app.g.d_2 builder = new androidx.core.app.g.d_2(AgsService.this, "policy_client_03");
                    builder.d(R.mipmap.icon);
                    builder.e(1);
                    builder.c(DeviceInfo.getAppName());
                    builder.b(AgsService.this.getString(R.string.end_of_drive_notification_text));
                    builder.a(new androidx.core.app.g.a_2.a_3(R.mipmap.icon, eodButtonText, broadcast).a());
                    builder.c(2);
                    builder.a(0L);
                    Notification notification = builder.a();
                    AgsService.this.postNotification(5, notification);
                } else if (passengerButton) {
                    AgsService.this.cancelNotification(5);
                    PendingIntent broadcast = PendingIntent.getBroadcast(AgsService.this, 0,
                            new Intent("com.cogosense.action.PASSENGER"), 134217728);
                    androidx.core.app.g.d_2 builder = new androidx.core.app.g.d_2(AgsService.this, "policy_client_03");
                    builder.d(R.mipmap.icon);
                    builder.e(1);
                    builder.c(DeviceInfo.getAppName());
                    builder.b(AgsService.this.getString(R.string.passenger_notification_text));
                    builder.a(new androidx.core.app.g.a_2.a_3(R.mipmap.icon, passengerButtonText, broadcast).a());
                    builder.c(2);
                    builder.a(0L);
                    Notification notification = builder.a();
                    AgsService.this.postNotification(3, notification);
                }
            }
        }

        /**
         * This method does nothing on API levels above 23.
         */
        @Override
        public void launchApp(String component) {
            if (Build.VERSION.SDK_INT > 23) {
                return;
            }
            ComponentName name = ComponentName.unflattenFromString(component);
            Intent intent = new Intent();
            intent.setComponent(name);
            intent.setAction("android.intent.action.MAIN");
            intent.setFlags(268435456);
            AgsService.this.startActivity(intent);
            AgsService.this.callMonitor.recordAppLaunch(component, component);
        }

        /**
         * When disabling, the current mode is saved only if it is not already 0, so a second
         * disable does not overwrite the saved mode with 0. Mode 0 counts as ringer off, as
         * isRingerOn shows. Restoring removes the key, so it applies once.
         */
        @Override
        public void setRingerEnabled(boolean enabled) {
            int ringerMode = AgsService.this.audioManager.getRingerMode();
            if (!enabled) {
                if (ringerMode != 0) {
                    AgsService.preferenceStore.putInt("userAlertVol", ringerMode);
                    AgsService.preferenceStore.save("userAlertVol");
                }
                AgsService.this.audioManager.setRingerMode(0);
            } else if (AgsService.preferenceStore.contains("userAlertVol")) {
                Integer savedMode = AgsService.preferenceStore.getInt("userAlertVol");
                if (savedMode != null) {
                    AgsService.this.audioManager.setRingerMode(savedMode);
                }
                AgsService.preferenceStore.remove("userAlertVol");
            }
        }

        /**
         * Button and text state is cleared here, but approved actions, the dial filter and the
         * passenger confirmation text keep their last values. curtainShown becomes false even when
         * no intent is sent.
         */
        @Override
        public void dismissCurtain() {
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
            // Below API 23 the overlay is always allowed; from 23 on it needs canDrawOverlays. In
            // mode 3 without that permission, neither branch fires and no intent is sent.
            int overlayAllowed = Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(AgsService.this) ? 0 : 1;
            if (AgsService.this.curtainMode.getInt() == 3 && overlayAllowed != 0) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogTransparentCurtainService.class);
                intent.setAction("com.cogosense.action.FINISH_CURTAIN_SCREEN");
                AgsService.this.getApplicationContext().startService(intent);
            } else if (AgsService.this.curtainMode.getInt() == 1) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                intent.setAction("com.cogosense.action.FINISH_CURTAIN_SCREEN");
                AgsService.this.startActivity(intent);
            }
            curtainShown = false;
        }

        @Override
        public boolean isRingerOn() {
            return AgsService.this.audioManager != null && AgsService.this.audioManager.getRingerMode() != 0;
        }

        @Override
        public void showEndCallButton() {
            int overlayAllowed = Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(AgsService.this) ? 0 : 1;
            if (AgsService.this.curtainMode.getInt() == 3 && overlayAllowed != 0) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogTransparentCurtainService.class);
                intent.setFlags(268435456);
                intent.setAction("com.cogosense.action.END_CALL_BUTTON_SHOW");
                AgsService.this.getApplicationContext().startService(intent);
            } else if (AgsService.this.curtainMode.getInt() == 1) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                intent.setAction("com.cogosense.action.END_CALL_BUTTON_SHOW");
                AgsService.this.startActivity(intent);
            }
        }

        @Override
        public void refreshNotifications() {
            updateNotifications();
        }

        @Override
        public void hideEndCallButton() {
            int overlayAllowed = Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(AgsService.this) ? 0 : 1;
            if (AgsService.this.curtainMode.getInt() == 3 && overlayAllowed != 0) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogTransparentCurtainService.class);
                intent.setFlags(268435456);
                intent.setAction("com.cogosense.action.END_CALL_BUTTON_HIDE");
                AgsService.this.getApplicationContext().startService(intent);
            } else if (AgsService.this.curtainMode.getInt() == 1) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogCurtainScreen.class);
                intent.setFlags(268435456);
                intent.setAction("com.cogosense.action.END_CALL_BUTTON_HIDE");
                AgsService.this.startActivity(intent);
            }
        }

        @Override
        public void releaseDevice() {
            Platform.get().getDeviceState().release();
        }

        @Override
        public boolean isHandsFreeActive() {
            boolean headset = Platform.get().getDeviceState().isHeadsetConnected();
            boolean bluetoothAudio = Platform.get().getDeviceState().isBluetoothAudioConnected();
            boolean speakerphone = Platform.get().getDeviceState().isSpeakerphoneOn();
            boolean carMode = Platform.get().getDeviceState().isCarModeActive();
            return headset || bluetoothAudio || speakerphone || carMode;
        }

        @Override
        public void cancelNotifications() {
            AgsService.this.clearNotifications();
        }

        @Override
        public void cancelPendingNotifications() {
            AgsService.this.clearNotifications();
        }

        @Override
        public void showCurtain(CurtainCallbacks.CurtainConfig config) {
            // Passenger and emergency texts are replaced only when their button is enabled, so
            // earlier values can remain in the fields.
            passengerButton = config.hasPassengerButton();
            if (passengerButton) {
                passengerButtonText = config.getPassengerButtonText();
                passengerConfirmationText = config.getPassengerConfirmationText();
            }
            eodButton = config.hasEndOfDriveButton();
            eodButtonText = config.getEndOfDriveButtonText();
            emergencyButton = config.hasEmergencyButton();
            if (emergencyButton) {
                emergencyButtonText = config.getEmergencyButtonText();
                emergencyNumber = config.getEmergencyNumber();
            }
            endCallButtonText = config.getEndCallButtonText();
            curtainText = config.getCurtainText();
            approvedActionsEnabled = config.hasApprovedActions();
            approvedActions = config.getApprovedActions();
            dialFilterEnabled = config.hasDialFilter();
            dialFilter = config.getDialFilter();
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
                // approvedActions must be non-null when enabled. An empty string, or a dial filter
                // of "[]", is treated as absent and not sent. These extras reach only the mode 1
                // screen.
                if (approvedActionsEnabled && !approvedActions.equals("")) {
                    intent.putExtra("com.cogosense.extra.APPROVED_ACTIONS", approvedActions);
                }
                if (dialFilterEnabled && !dialFilter.equals("[]")) {
                    intent.putExtra("com.cogosense.extra.DIAL_FILTER", dialFilter);
                }
                AgsService.this.startActivity(intent);
            }
            curtainShown = true;
        }

        @Override
        public void setEndOfDriveButtonVisible(boolean visible) {
            eodButton = visible;
            int overlayAllowed = Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(AgsService.this) ? 0 : 1;
            if (AgsService.this.curtainMode.getInt() == 3 && overlayAllowed != 0) {
                Intent intent = new Intent(AgsService.this.getApplicationContext(), CogTransparentCurtainService.class);
                intent.setFlags(268435456);
                if (eodButton) {
                    intent.setAction("com.cogosense.action.EOD_BUTTON_SHOW");
                } else {
                    intent.setAction("com.cogosense.action.EOD_BUTTON_HIDE");
                }
                AgsService.this.getApplicationContext().startService(intent);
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

        @Override
        public void onScreenChanged(boolean state) {
            if (!state) {
                updateNotifications();
            }
        }

        /**
         * An empty number returns false. Unless the check on line 920 returns 0, the result is
         * false. Only the first contact row returned is examined.
         */
        private boolean isMobileNumber(String number) {
            boolean mobile = false;
            if (number != null && number.isEmpty()) {
                return false;
            }
            if (b.h.a.a_2.a(context, "android.permission.READ_CONTACTS") == 0) {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                int type = -1;
                Cursor cursor = context.getContentResolver()
                        .query(uri, new String[]{"_id", "display_name", "type"}, null, null, null);
                if (cursor != null) {
                    try {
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

        void onEndOfDrive() {
            monitor.endDrive();
            AgsService.this.clearNotifications();
        }

        void showPassengerConfirmation() {
            AgsService.this.cancelNotification(6);
            AgsService.this.cancelNotification(3);
            PendingIntent confirmIntent = PendingIntent.getBroadcast(AgsService.this, 0,
                    new Intent("com.cogosense.action.PASSENGER_CONFIRM"), 134217728);
            PendingIntent cancelIntent = PendingIntent.getBroadcast(AgsService.this, 0,
                    new Intent("com.cogosense.action.PASSENGER_CANCEL"), 134217728);
            androidx.core.app.g.d_2 builder = new androidx.core.app.g.d_2(AgsService.this, "policy_client_03");
            builder.d(R.mipmap.icon);
            builder.e(1);
            builder.c(DeviceInfo.getAppName());
            builder.b(AgsService.this.getString(R.string.passenger_confirmation_notification_text));
            builder.a(new androidx.core.app.g.a_2.a_3(R.mipmap.icon, AgsService.this.getString(R.string.Confirm), confirmIntent)
                    .a());
            builder.a(new androidx.core.app.g.a_2.a_3(R.mipmap.icon, AgsService.this.getString(R.string.Cancel), cancelIntent)
                    .a());
            builder.c(2);
            builder.a(0L);
            Notification notification = builder.a();
            AgsService.this.postNotification(4, notification);
        }

        @Override
        public void onPhoneFunctionState(String function, String state, boolean showSettings) {
            // The title is the upper-cased first letter plus the rest of the original name; for
            // example, "wifi" gives "W" and "ifi". An empty function name makes substring throw.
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
            // Index 0 to 3 selects the configured message for background, location, bluetooth or
            // wifi. Index -1 falls back to the generic unknown-function text.
            String message = index != 0
                    ? index != 1
                    ? index != 2
                    ? index != 3
                    ? AgsService.this.getString(R.string.unknown_phone_function_msg, upper.substring(0, 1),
                    function.substring(1)) : wifiDisabledMessage.getString() : bluetoothDisabledMessage.getString()
                    : locationDisabledMessage.getString() : backgroundDisabledMessage.getString();
            // No alert is shown when the state is "allowed". Otherwise it is posted to the main
            // looper.
            if (!state.equals("allowed")) {
                new Handler(AgsService.this.getMainLooper())
                        .post(() -> AgsService.this.showUserAlert(title, message, function, showSettings));
            }
        }

        @Override
        public void endCall(boolean hideButton) {
            // The button is hidden only when requested; the call is ended in either case.
            new EndCallTask(AgsService.this, null).execute();
            if (hideButton) {
                hideEndCallButton();
            }
        }

        private String lookupContactNumber(String name) {
            int permission = b.h.a.a_2.a(context, "android.permission.READ_CONTACTS");
            String number = null;
            if (permission == 0) {
                // The name matches as a substring of display_name. Non-mobile rows are skipped.
                // Everything except "+" and digits is removed; for example, "+1 (555) 010-2000"
                // becomes "+15550102000". The result is null if no mobile row matches.
                String selection = "display_name like ?";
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

        @Override
        public void dial(String number) {
            // A null or empty number, or a check on line 1062 that does not return 0, returns with
            // no dialer.
            if (number != null && !number.isEmpty()) {
                Intent intent = new Intent("android.intent.action.DIAL");
                intent.setData(Uri.parse("tel:" + number));
                intent.setFlags(268435456);
                if (b.h.a.a_2.a(AgsService.this.getApplicationContext(), "android.permission.CALL_PHONE") != 0) {
                    return;
                }
                AgsService.this.getApplicationContext().startActivity(intent);
            }
        }

        @Override
        public boolean onNewCall(boolean incoming, int callState) {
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
                // approvedActions must already be non-null here, which depends on an earlier
                // showCurtain. The method always reports the call as handled.
                if (!approvedActions.equals("")) {
                    intent.putExtra("com.cogosense.extra.APPROVED_ACTIONS", approvedActions);
                }
                AgsService.this.startActivity(intent);
            }
            curtainShown = true;
            return true;
        }

        void cancelPassengerConfirmation() {
            AgsService.this.cancelNotification(4);
        }

        private void putCurtainText(Intent intent) {
            intent.putExtra("com.cogosense.extra.CURTAIN_SCREEN_TEXT", curtainText);
        }

        @Override
        public void sendAutoReply(String contact, String message, boolean includeLocation) {
            String number = resolveNumber(contact);
            if (number != null) {
                // Numbers shorter than 7 characters are dropped.
                if (number.length() < 7) {
                    return;
                }
                // reply to the same number at most once every ten minutes
                Long lastReply = lastReplyTimes.get(number);
                // For example, after a reply at time t, the next reply to that number is allowed
                // once the clock reaches t plus 600000.
                if (lastReply != null && lastReply + 600000L > Clock.now()) {
                    return;
                }
                // The timestamp is recorded before sending, so a failed send still starts the
                // wait.
                lastReplyTimes.put(number, Clock.now());
                // The text is cut to 119 characters before the link line is appended, so the
                // suffix is never truncated.
                if (message.length() > 119) {
                    message = message.substring(0, 119);
                }
                SmsMessage sms = new SmsMessage();
                sms.init();
                if (includeLocation) {
                    long now = Clock.now();
                    // The elapsed time since the last fix is narrowed to int. A gap above
                    // 2147483647 units wraps negative.
                    int elapsed = (int) (now - reportGpsElapsedTime.getLong());
                    sms.setLocation(DeviceInfo.currentTime(), now, reportLatitude.getInt(), this.reportLongitude.getInt(),
                            reportAltitude.getInt(), reportHorzAccuracy.getInt(), elapsed);
                }
                sms.setRecipient(number);
                sms.setBody(message + "\nhttp://company.example");
                TaskManager.getInstance().send(TaskId.SMS, sms, TaskId.POLICY);
            }
        }

        private void putButtonExtras(Intent intent) {
            intent.putExtra("com.cogosense.extra.PASSENGER_BUTTON", passengerButton);
            if (passengerButton) {
                intent.putExtra("com.cogosense.extra.PASSENGER_BUTTON_TEXT", passengerButtonText);
                intent.putExtra("com.cogosense.extra.PASSENGER_CONFIRMATION_TEXT", passengerConfirmationText);
            }
            intent.putExtra("com.cogosense.extra.EOD_BUTTON", eodButton);
            intent.putExtra("com.cogosense.extra.EOD_BUTTON_TEXT", eodButtonText);
            intent.putExtra("com.cogosense.extra.EMERGENCY_BUTTON", emergencyButton);
            if (emergencyButton) {
                intent.putExtra("com.cogosense.extra.EMERGENCY_BUTTON_TEXT", emergencyButtonText);
                intent.putExtra("com.cogosense.extra.EMERGENCY_NUMBER", emergencyNumber);
            }
            intent.putExtra("com.cogosense.extra.END_CALL_BUTTON_TEXT", endCallButtonText);
        }

        /**
         * A blank contact gives null. A value made only of "+" and digits is accepted only if the
         * contacts list it as mobile. Anything else is treated as a name to look up.
         */
        private String resolveNumber(String contact) {
            if (DeviceInfo.isBlank(contact)) {
                return null;
            }
            // Pure digit strings skip the name lookup altogether.
            if (contact.matches("[+0-9]+")) {
                if (isMobileNumber(contact)) {
                    return contact;
                }
                return null;
            }
            return lookupContactNumber(contact);
        }

        boolean isCurtainShown() {
            return curtainShown;
        }

        @Override
        public void deviceStateChanged(int state, boolean active) {}

        @Override
        public void onCurtainEvent(CurtainCallbacks.CurtainEvent event) {}

        @Override
        public void onTimedMessage(String message, int delay) {}

        @Override
        public void onDrivingChanged(boolean driving) {}

        @Override
        public void onPackageChanged(String packageName) {}

        @Override
        public void onSessionEnd() {}
    }

    private class ScreenSensorListener extends SettingListener {
        private void startScreenTask() {
            ScreenMonitor screenMonitor = new ScreenMonitor(AgsService.this.getApplicationContext());
            AgsService.this.screenTaskId = screenMonitor.getTaskId();
            screenMonitor.initialize();
            screenMonitor.start();
        }

        private void stopScreenTask() {
            if (AgsService.this.screenTaskId != null) {
                Task task = TaskManager.getInstance().getTask(AgsService.this.screenTaskId);
                if (task != null) {
                    task.setActive(false);
                    AgsService.this.screenTaskId = null;
                }
            }
        }

        @Override
        public boolean onAttached() {
            // Each start creates a new ScreenMonitor and overwrites screenTaskId. A second start
            // without a stop leaves the earlier task running untracked.
            if (AgsService.this.screenMonitoring.getBoolean()) {
                startScreenTask();
            }
            return true;
        }

        @Override
        public void onChanged() {
            if (AgsService.this.screenMonitoring.getBoolean()) {
                startScreenTask();
            } else {
                stopScreenTask();
            }
        }

        @Override
        public boolean onDetached() {
            stopScreenTask();
            return true;
        }
    }

    /**
     * These methods are synchronized so that start, activation and stop of the policy client do
     * not interleave.
     */
    private class ProvisionedStateListener extends SettingListener {
        @Override
        public synchronized boolean onAttached() {
            if (isActive()) {
                AgsService.this.startPolicyClient();
            }
            return true;
        }

        @Override
        public synchronized void onChanged() {
            int state = AgsService.this.provisionedState.getInt();
            if (state != 1) {
                if (state == 2) {
                    AgsService.this.deactivatePolicyClient();
                }
            } else {
                AgsService.this.activatePolicyClient();
            }
        }

        @Override
        public synchronized boolean onDetached() {
            AgsService.this.stopPolicyClient();
            return true;
        }
    }

    private class AutoRestartListener extends SettingListener {
        private PendingIntent restartIntent;

        @Override
        public boolean onAttached() {
            restartIntent = PendingIntent.getService(AgsService.this.getBaseContext(), 0,
                    new Intent(AgsService.this.getApplicationContext(), AgsService.class), 134217728);
            // The alarm is cancelled only on exit code 0. Any other exit leaves it set, so the
            // service is started again.
            ShutdownHooks.add(() -> {
                if (ShutdownHooks.exitCode == 0) {
                    AgsService.this.alarmManager.cancel(restartIntent);
                }
            });
            if (getSetting().isEnabled()) {
                // This is a one-shot alarm one hour ahead (3600000 ms). It is set again whenever
                // the setting attaches or changes while enabled.
                AgsService.this.alarmManager.set(0, DeviceInfo.currentTime() + 3600000L, restartIntent);
            }
            return true;
        }

        @Override
        public void onChanged() {
            if (getSetting().isEnabled()) {
                AgsService.this.alarmManager.set(0, DeviceInfo.currentTime() + 3600000L, restartIntent);
            } else {
                AgsService.this.alarmManager.cancel(restartIntent);
            }
        }
    }

    /**
     * This pairs a notification with the id it was posted under, which is what hasNotification
     * searches by.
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
