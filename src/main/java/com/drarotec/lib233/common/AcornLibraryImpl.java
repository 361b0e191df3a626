/*
 * Implements the Platform and StreamSink contracts on top of an Android Application object. Many
 * getters read one key from the Registry singleton or an entry from the application's manifest
 * metadata. Others return shared or new helper objects built around this instance. dispatch is the
 * one-time start-up, and a second call throws. It needs an Application, either passed in or set
 * earlier by report, and it installs the crash handler, activity tracker, timer thread,
 * time-change receiver and notification channel. It then polls NetworkState on the main looper
 * until the network properties can be cached. Authentication text travels through a private
 * authinfo.txt file, and events leave through local broadcasts or user prompts.
 */
package com.drarotec.lib233.common;

import app.store.CallManager;
import app.store.ChangeListener;
import app.store.Digest;
import app.store.EventNotifier;
import app.store.EventSource;
import app.store.FileSystemEntry;
import app.store.Filter2;
import app.store.Formatter;
import app.store.Interval;
import app.store.KeyValueStore;
import app.store.Logger;
import app.store.Observer;
import app.store.OutputStreamProvider;
import app.store.PersistentList;
import app.store.Platform;
import app.store.Platform.PermissionType;
import app.store.ProgressListener;
import app.store.PropertyStore;
import app.store.RequestSender;
import app.store.Session;
import app.store.SessionManager;
import app.store.StatusCallback;
import app.store.StorageEntry;
import app.store.StreamSink;
import app.store.StreamSource;
import app.store.TimeoutListener;
import app.store.Validator;
import store.WakeLock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.app.NotificationManagerManagement;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ble.BleCentral;
import app.config.RegistryConfigLoader;
import app.config.SharedPreferencesRegistryStore;
import acorn.core.ComponentName2;
import acorn.core.SdkException;
import acorn.core.Settings2;
import acorn.core.Version;
import app.util.ExitHandlers;
import app.util.UncaughtHandler;
import sensor.NullDevice;
import files.FirmwareFile;
import files.FileOutputProvider;
import files.FileStreamSource;
import filters.NetworkFilter;
import ble.gatt.BleEventListener;
import location.gps.GpsLocationDriver;
import loggers.FileLoggerFactory;
import loggers.LoggerFactory;
import app.defect.AppLogger;
import app.defect.BackendType;
import app.defect.LogManager;
import app.defect.Subsystem;
import app.receiver.MamReceiver;
import network.NetworkState;
import platform.OsVersionHelper;
import packages.PackageHelper;
import prompts.LocationPromptBuilder;
import app.registry.PersistedValue;
import app.registry.Registry;
import resources.IconResources;
import resources.LocationStrings;
import sensors.SensorHub;
import sensors.SignificantMotionSensor;
import app.meltevan.PseudoGpsSensor;
import app.task.EventDispatcher;
import app.task.TaskId;
import app.telephony.CallMonitor;
import app.telephony.PhoneNumberMatcher;
import timer.ElapsedRealtimeClock;
import timer.TimerManager;
import net.renvanix.HttpTransport;

/**
 * Holds the Application, several lazily built per-instance helpers (registry store, storage entry,
 * activity tracker) and flags set by dispatch, setDebug and createConnection.
 */
public class AcornLibraryImpl implements Platform, StreamSink {

    private final String buildType = "release";

    private Application app;
    /**
     * Read by dispatch to decide whether to persist the MDBE and DL values, and reported by
     * isConnected.
     */
    private boolean connected;
    /**
     * Set by setDebug and returned by isInitialized; isDebug does not read it.
     */
    private boolean debug;
    private MamReceiver mamReceiver;
    private TimerManager timerManager;
    /**
     * Guards dispatch against running twice; no method in this class sets it back to false.
     */
    private boolean initialized = false;
    /**
     * Built once by getStorage under the instance lock and then reused.
     */
    private StorageEntry storage;
    private NotificationManager notificationManager;
    /**
     * Loaded lazily by getNetworkInfo from manifest metadata via loadAppMetadata.
     */
    private ComponentName2 componentName = null;
    private final Version version = new Version("4.8.97.245");
    /**
     * Filled by loadAppMetadata together with componentName; if the package lookup fails it stays
     * null, so getHardwareId repeats the lookup on every call.
     */
    private String versionName = null;
    /**
     * A Vector, so adds are synchronized; setListener adds prompts that it posts as system
     * notifications carrying a button.
     */
    private final Vector pendingNotifications = new Vector();
    private SharedPreferencesRegistryStore registryStore;
    /**
     * Computed once at class load from the running SDK level, e.g. level 33 gives
     * generic-android-33; getAppVersion returns it.
     */
    private static final String GENERIC_PLATFORM = "generic-android-" + Build.VERSION.SDK_INT;

    /**
     * Created and registered for lifecycle callbacks by whichever of dispatch or getStorage runs
     * first; setListener asks it for the foreground activity.
     */
    private ActivityState activityTracker;
    /**
     * setTimeoutMillis forwards to this listener only when it is non-null.
     */
    private TimeoutListener timeoutListener;
    /**
     * Stored by supports; onChanged forwards to it when set.
     */
    private ChangeListener changeListener;
    /**
     * Set true by createConnection and reset to false at the end of dispatch.
     */
    private boolean started;
    /**
     * Exists only after dispatch; requestPermission and recycle call into it, so they need
     * dispatch to have run first.
     */
    private RegistryConfigLoader configLoader;
    /**
     * Cached NetworkState properties; null until applyWhenReady sees that loading has finished.
     */
    private Map properties;
    /**
     * Bound to the main looper, so postDelayed2 work and applyWhenReady retries run on the main
     * thread whatever thread posts them.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private RequestSender requestSender;

    /**
     * Starts with a RequestSender whose methods do nothing; together with setPreferences this
     * keeps requestSender non-null.
     */
    public AcornLibraryImpl() {
        requestSender = new RequestSender() {

            @Override
            public void addHeader(String header) {
            }

            @Override
            public void post(String url, HashMap map) {
            }
        };
    }

    /**
     * Moves a legacy "deviceid" preference to the unique device id key.
     */
    private void eventFilter(SharedPreferences sharedPreferences) {
        String filename = "deviceid";
        String string = sharedPreferences.getString(filename, null);
        if (string != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.remove(filename);
            edit.putString("uniqueDeviceid", string);
            // apply writes to disk asynchronously, but the in-memory preferences change at once,
            // so getPlatform's read right after this migration already sees uniqueDeviceid.
            edit.apply();
            // Notifies CogBackupAgent of the change, as getPlatform also does after its own write
            // to the same preferences.
            CogBackupAgent.dataChanged(this.app);
        }
    }

    /**
     * Returns false for any pair of arguments; checkAccess delegates here.
     */
    private boolean hasAccess(String str, String str2) {
        return false;
    }

    private void loadAppMetadata(Context context) {
        String str = "unknown-no-metadata";
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            this.versionName = PackageHelper.getPackageInfo(packageManager, packageName, PackageManager.GET_META_DATA).versionName;
            // metaData.get returns an Object that is cast to String; a missing entry yields null
            // and leaves the fallback in str.
            String string = (String) PackageHelper.getApplicationInfo(context.getPackageManager(), context.getPackageName(), PackageManager.GET_META_DATA).metaData.get("Cogo-Acorn-Application");
            if (string != null) {
                str = string;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.error(Subsystem.MAIN, AcornLibraryImpl.class, "unable to locate Acorn app name - please set the metadata in the AndroidManfest.xml: Cogo-Acorn-Application", e);
        } catch (Throwable th) {
            throw th;
        }
        // Runs after the try block, so componentName is set both on success and after a
        // NameNotFoundException.
        this.componentName = new ComponentName2(str.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Polls every 100 ms with no limit until loading ends. Until then, properties stays null and
     * isOnline reports false. The retries are posted through handler, so they run on the main
     * looper whatever thread calls this.
     */
    private void applyWhenReady(final NetworkState networkState) {
        if (networkState.isLoading()) {
            // The lambda captures the same NetworkState instance, so each retry re-reads its
            // loading state rather than fetching a new one.
            this.handler.postDelayed(() -> AcornLibraryImpl.this.applyWhenReady(networkState), 100);
            return;
        }
        this.properties = networkState.getProperties();
    }

    /**
     * Returns only the language part of the default locale, e.g. en for en-US; getDataDir returns
     * the full tag.
     */
    @Override
    public String getVersion() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Delegates to NetworkState validity, the same check that isMetered uses.
     */
    @Override
    public boolean isDebug() {
        return NetworkState.getInstance(this.app).isValid();
    }

    /**
     * Returns the raw application metadata value, not lower-cased as in loadAppMetadata, or null
     * when the entry is absent or the lookup fails. Requires app to be set.
     */
    @Override
    public String getLocale() {
        String string = null;
        try {
            PackageManager packageManager = this.app.getPackageManager();
            string = (String) PackageHelper.getApplicationInfo(packageManager, this.app.getPackageName(), PackageManager.GET_META_DATA).metaData.get("Cogo-Acorn-Application");
        } catch (PackageManager.NameNotFoundException e) {
            getProfile().logInfo(Subsystem.MAIN, "Cogo-Acorn-Application metadata missing from AndroidManifest.xml");
        }
        return string;
    }

    @Override
    public void report(Object context) {
        // Sets the application before dispatch. dispatch keeps this value and ignores its own
        // argument when app is already non-null. The cast throws ClassCastException for a context
        // that is not an Application.
        this.app = (Application) context;
    }

    @Override
    public String getPlatformName() {
        return Registry.getInstance().getString("aatenant");
    }

    /**
     * Returns the timer manager, which is null until dispatch has run.
     */
    @Override
    public ProgressListener getSettings() {
        return this.timerManager;
    }

    /**
     * After the prompt's own delay, on the main thread, shows the prompt as a dialog over the
     * tracked activity when the app is in the foreground. Otherwise it posts a system notification
     * on the channel that dispatch creates.
     */
    @Override
    public void setListener(final LocationPromptBuilder notification) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The activity and foreground state are read when the delayed task runs, not when it
            // is scheduled, so they reflect the moment of display.
            Activity activity = activityTracker.getActivity();
            if (!activityTracker.isForeground() || activity == null) {
                // This channel id must match the one dispatch registers; from API 26 a
                // notification on an unregistered channel is not shown.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "acorn_framework_01");
                builder.setSmallIcon(IconResources.ICON).setVisibility(1).setContentTitle(notification.getTitle()).setContentText(notification.getMessage()).setPriority(2).setWhen(0);
                // In the notification path only positive and negative buttons become actions; a
                // neutral button is offered only in the dialog path.
                if (notification.hasPositiveButton() || notification.hasNegativeButton()) {
                    pendingNotifications.add(notification);
                }
                if (notification.hasPositiveButton()) {
                    // Both actions use request code 0 but different Intent actions, so the system
                    // keeps the two PendingIntents distinct instead of merging them.
                    PendingIntent broadcast = PendingIntent.getBroadcast(app, 0, new Intent("com.cogosense.action.POSITIVE"), 268435456 | PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(new NotificationCompat.Action.Builder(IconResources.ICON, notification.getPositiveLabel(), broadcast).build());
                }
                if (notification.hasNegativeButton()) {
                    PendingIntent broadcast2 = PendingIntent.getBroadcast(app, 0, new Intent("com.cogosense.action.NEGATIVE"), 268435456 | PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(new NotificationCompat.Action.Builder(IconResources.ICON, notification.getNegativeLabel(), broadcast2).build());
                }
                // A fixed notification id, so each new background prompt replaces the previous
                // notification instead of adding another.
                NotificationManagerManagement.notify(notificationManager, 123123, builder.build());
                // In the background path the dismiss action runs right after posting, and the
                // prompt's dismiss handler is then cleared.
                if (notification.getDismissAction() != null) {
                    notification.getDismissAction().run();
                }
                notification.setOnDismiss(null);
                return;
            }
            AlertDialog.Builder builder2 = new MAMAlertDialogBuilder(activity)
                    .setIcon(IconResources.ICON)
                    .setTitle(notification.getTitle())
                    .setMessage(notification.getMessage());
            if (notification.hasPositiveButton()) {
                builder2.setPositiveButton(notification.getPositiveLabel(), (dialog, which) -> notification.getPositiveAction().run());
            }
            if (notification.hasNegativeButton()) {
                builder2.setNegativeButton(notification.getNegativeLabel(), (dialog, which) -> notification.getNegativeAction().run());
            }
            if (notification.hasNeutralButton()) {
                builder2.setNeutralButton(notification.getNeutralLabel(), (dialog, which) -> notification.getNeutralAction().run());
            }
            if (notification.getDismissAction() != null) {
                // Re-reads getDismissAction when the dialog closes, so a handler cleared in the
                // meantime is skipped.
                builder2.setOnDismissListener(dialog -> {
                    if (notification.getDismissAction() != null) {
                        notification.getDismissAction().run();
                    }
                });
            }
            builder2.show();
        }, notification.getDelay());
    }

    @Override
    public void requestPermission(PermissionType type) {
        // Only the phone permission has an effect: it reloads the hardware configuration and
        // registers the phone listener on the shared state monitor.
        if (type == PermissionType.PERM_PHONE) {
            this.configLoader.loadHardwareConfiguration();
            DeviceStateMonitor.getInstance(EventDispatcher.getInstance(), this).registerPhoneListener();
        }
    }

    @Override
    public String getPackageName() {
        return Registry.getInstance().getString("telno");
    }

    /**
     * Reads NetworkState directly each time instead of the cached properties field that
     * applyWhenReady fills.
     */
    @Override
    public boolean isOnline() {
        return !NetworkState.getInstance(this.app).isLoading() && NetworkState.getInstance(this.app).getProperties() != null;
    }

    /**
     * Maps a source name to an event source. gps goes through getDefaultClient, so emulators get
     * the simulated source. significantMotionSensor returns the shared sensor instance, and null
     * returns a new NullDevice. Any other name yields null, and a null type throws
     * NullPointerException from the string switch.
     */
    @Override
    public EventSource openConnection(String type) {
        switch (type) {
            case "gps":
                return getDefaultClient();
            case "significantMotionSensor":
                return SignificantMotionSensor.getInstance();
            case "null":
                return new NullDevice();
            default:
                return null;
        }
    }

    @Override
    public void postDelayed2(Runnable runnable, long ms) {
        // A zero delay uses post and any other value uses postDelayed; both queue onto the main
        // looper.
        if (ms == 0) {
            this.handler.post(runnable);
        } else {
            this.handler.postDelayed(runnable, ms);
        }
    }

    @Override
    public app.store.Registry getExecutor() {
        // Returns the shared DeviceStateMonitor, which also backs getStorage and
        // requestPermission.
        return DeviceStateMonitor.getInstance(EventDispatcher.getInstance(), this);
    }

    @Override
    public String getDataDir() {
        // Full language tag of the default locale, e.g. en-US.
        return Locale.getDefault().toLanguageTag();
    }

    @Override
    public CallManager createTask(EventNotifier eventNotifier) {
        return new CallMonitor(eventNotifier);
    }

    @Override
    public WakeLock openStore(String filename, boolean append) {
        return new PowerWakeLock(this, filename, append);
    }

    @Override
    public void setDebug(boolean z) {
        this.debug = z;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean checkAccess(String name, String access) {
        return hasAccess(name, access);
    }

    /**
     * Whether the named sensor feature is available.
     *
     * @param feature The name of the feature to query.
     */
    @Override
    public boolean hasFeature(String feature) {
        boolean flag = false;
        // String switch in hash-then-equals form. Each case checks the hash and then equals, but
        // only a significantMotionSensor match sets flag. So gps, null and unknown names all
        // return false, and a match returns the sensor's own availability.
        switch (feature.hashCode()) {
            case 102570:
                if (feature.equals("gps")) {
                    break;
                }
                break;
            case 3392903:
                if (feature.equals("null")) {
                    break;
                }
                break;
            case -16622109:
                if (feature.equals("significantMotionSensor")) {
                    flag = true;
                    break;
                }
                break;
        }
        if (flag) {
            return SignificantMotionSensor.isAvailable();
        }
        return false;
    }

    /**
     * Clears stored authentication. It replaces authinfo.txt with an empty JSON object and removes
     * the account keys from the registry, so a later getSerial returns {}.
     */
    @Override
    public void flush() {
        // Deleting before the private-mode rewrite means stale content does not survive even if
        // the following write fails.
        this.app.deleteFile("authinfo.txt");
        try (FileOutputStream fos = this.app.openFileOutput("authinfo.txt", 0)) {
            fos.write("{}".getBytes());
        } catch (FileNotFoundException e) {
            AppLogger.error(Subsystem.MAIN, AcornLibraryImpl.class, "in clearAuthenticationInformation() FileNotFoundException thrown: " + e.getMessage());
        } catch (IOException e) {
            AppLogger.error(Subsystem.MAIN, AcornLibraryImpl.class, "in clearAuthenticationInformation() IOException thrown: " + e.getMessage());
        }


        // Runs even when the file step failed, because both file exceptions are caught and only
        // logged.
        Registry.getInstance().remove("email");
        Registry.getInstance().remove("token");
        Registry.getInstance().remove("code");
        Registry.getInstance().remove("bigaccount");
        Registry.getInstance().remove("username");
    }

    @Override
    public PropertyStore openSession(TaskId appCtx) {
        return com.drarotec.lib233.regions.RegionManager2.getInstance(appCtx);
    }

    /**
     * Returns the presentation metadata entry from the manifest, or null when it is absent or the
     * package lookup fails.
     */
    @Override
    public String getRegion() {
        String str = null;
        try {
            PackageManager packageManager = this.app.getPackageManager();
            str = (String) PackageHelper.getApplicationInfo(packageManager, this.app.getPackageName(), PackageManager.GET_META_DATA).metaData.get("Cogo-Presentation-Nature");
        } catch (PackageManager.NameNotFoundException e) {
            getProfile().logInfo(Subsystem.MAIN, "Cogo-Presentation-Nature metadata missing from AndroidManifest.xml");
        }
        return str;
    }

    @Override
    public String getAppVersion() {
        return GENERIC_PLATFORM;
    }

    @Override
    public StreamSource openInputStream(String filename) {
        return new FileStreamSource(filename);
    }

    /**
     * Reads the code key, one of the keys flush removes.
     */
    @Override
    public String getBuildId() {
        return Registry.getInstance().getString("code");
    }

    @Override
    public FileSystemEntry getFile(String path) {
        return new FirmwareFile(path);
    }

    @Override
    public EventSource getDefaultClient() {
        // Emulator builds get a simulated location source
        if (isSecure()) {
            return new PseudoGpsSensor();
        } else {
            return new GpsLocationDriver(this);
        }
    }

    /**
     * Lazily creates the preferences-backed store; the method lock means concurrent first calls
     * build only one, and dispatch reuses the same instance.
     */
    @Override
    public synchronized KeyValueStore getClock() {
        if (this.registryStore == null) {
            this.registryStore = new SharedPreferencesRegistryStore(this);
        }
        return this.registryStore;
    }

    @Override
    public boolean isTrusted() {
        // A missing bulk value is null and counts as false.
        Boolean bulk = Registry.getInstance().getBoolean("bulk");
        // True when the registry's email entry has scope 16 or the bulk flag is stored as true.
        return Registry.getInstance().getEntry("email").getScope() == 16 || (bulk != null && bulk);
    }

    @Override
    public boolean supports(ChangeListener dataReceiver) {
        // Replaces any earlier listener and returns true for every argument.
        this.changeListener = dataReceiver;
        return true;
    }

    @Override
    public void setTimeoutMillis(long timeout) {
        if (this.timeoutListener != null) {
            this.timeoutListener.setTimeoutMillis(timeout);
        }
    }

    @Override
    public Object getContext() {
        return this.app;
    }

    public Object getApplication() {
        return this.app;
    }

    @Override
    public boolean isSecure() {
        // True only when Build.PRODUCT is exactly sdk or google_sdk; getDefaultClient then chooses
        // the simulated location source.
        String product = Build.PRODUCT;
        return "sdk".equals(product) || "google_sdk".equals(product);
    }

    @Override
    public boolean isActive() {
        // Reports whether a debugger is attached right now, not whether this is a debug build.
        return Debug.isDebuggerConnected();
    }

    @Override
    public void recycle() {
        // Needs dispatch to have created configLoader first.
        this.configLoader.start();
    }

    @Override
    public Session createAccount(BackendType type, String name) {
        // Only the FILE backend yields a session; any other type returns null.
        if (type == BackendType.FILE) {
            return FileLoggerFactory.create(this, name);
        }
        return null;
    }

    /**
     * One-time start-up. The order matters: app must be known before the crash handler, activity
     * tracker and receiver use it. The logger is reset before the timer thread starts,
     * configLoader exists only from this point, and the network poll starts last.
     */
    @Override
    public void dispatch(Object context) {
        if (this.initialized) {
            throw new RuntimeException("CML library initialize called twice, call fini() before calling init() again!");
        }
        this.initialized = true;
        // An application set earlier by report wins over the context argument.
        if (this.app == null) {
            if (context != null) {
                this.app = (Application) context;
            } else {
                throw new RuntimeException("CML library requires an application context!");
            }
        }
        // Replaces the process-wide default handler, so an uncaught exception on any thread is
        // written to the crash log.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler(new UncaughtHandler.Listener() {
            /**
             * Called when an uncaught exception occurs.
             *
             * @param thread    The thread.
             * @param throwable The throwable.
             */
            @Override
            public void onUncaught(Thread thread, Throwable throwable) {
                LogManager.writeCrashLog2(thread.getName(), this, "uncaught exception process terminating with stack dump", throwable);
                ExitHandlers.disableSystemExit();
            }
        }));
        // Gives this thread a looper so that Handlers created on it have a queue to post to.
        if (Looper.myLooper() == null) {
            // Looper.prepare throws if the thread already has a looper, hence the check.
            Looper.prepare();
        }
        // Skipped if getStorage already created and registered a tracker, so lifecycle callbacks
        // are registered only once.
        if (this.activityTracker == null) {
            ActivityTracker tracker = new ActivityTracker(this.app);
            this.activityTracker = tracker;
            this.app.registerActivityLifecycleCallbacks(tracker);
        }
        getProfile().reset();
        getProfile().logVerbose(Subsystem.ACORN, ">>------------ Aegis client starting up ------------>");
        this.timerManager = TimerManager.getInstance();
        // Activates the log manager only when it is already open.
        if (LogManager.getInstance().isOpen()) {
            LogManager.getInstance().activate();
        }
        this.timerManager.startTimerThread();

        if (this.registryStore == null) {
            this.registryStore = new SharedPreferencesRegistryStore(this);
        }
        // Registers the time-change receiver with its filter on the application context through
        // the MamReceiver wrapper.
        this.mamReceiver = new MamReceiver(new TimeChangeReceiver(this), TimeChangeReceiver.FILTER);
        this.mamReceiver.register(this.app);
        // Only when connected, persists MDBE as true and a DL logging rule that routes output to
        // file.
        if (connected) {
            new PersistedValue("MDBE", true).save();
            new PersistedValue("DL", "[{\"nam\":\"all\",\"lvl\":0x1f,\"dst\":\"file\"}]").save();
        }
        this.notificationManager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the channel id that setListener passes.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationChannels.create("acorn_framework_01", this.app.getString(LocationStrings.CHANNEL_NAME), 4);
            channel.setDescription(this.app.getString(LocationStrings.CHANNEL_DESCRIPTION));
            this.notificationManager.createNotificationChannel(channel);
        }
        this.configLoader = new RegistryConfigLoader();
        // applyWhenReady either caches the properties at once or schedules main-looper retries
        // that fill them in later.
        applyWhenReady(NetworkState.getInstance(this.app));
        this.started = false;
    }

    @Override
    public String getName() {
        // Reads the legacy deviceid registry key, not the uniqueDeviceid that getPlatform
        // maintains.
        return Registry.getInstance().getString("deviceid");
    }

    /**
     * Returns the stored unique device id, falling back to the Android id on first use.
     */
    @Override
    public String getPlatform() {

        String prefsName = "acorn_preferences";
        SharedPreferences preferences = this.app.getSharedPreferences(prefsName, 0);
        // Migrates the legacy key first, so an id stored under deviceid is found below as
        // uniqueDeviceid.
        this.eventFilter(preferences);
        String deviceId = Registry.getInstance().getString("uniqueDeviceid");
        String storedId = preferences.getString("uniqueDeviceid", null);
        // The preferences win over the registry. A stored id replaces whatever the registry holds;
        // otherwise the registry value, or failing that ANDROID_ID, is persisted.
        if (storedId == null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (deviceId == null) {
                deviceId = Settings.Secure.getString(this.app.getContentResolver(), "android_id");
            }

            editor.putString("uniqueDeviceid", deviceId);
            editor.apply();
            CogBackupAgent.dataChanged(this.app);
        } else {
            deviceId = storedId;
        }

        // Writes the result back so the registry and the preferences agree. For example, with both
        // empty on first run, the Android id is saved to both and returned.
        Registry.getInstance().putString("uniqueDeviceid", deviceId);
        return deviceId;
    }

    @Override
    public String getAccessToken() {
        return Registry.getInstance().getString("token");
    }

    @Override
    public Formatter getFileSystem() {
        return StorageProvider.getInstance(this);
    }

    @Override
    public Digest getMessageDigest(String name) throws SdkException {
        try {
            return new DigestHasher(name);
        } catch (NoSuchAlgorithmException e) {
            // Keeps only the message of the checked NoSuchAlgorithmException when rethrowing it as
            // SdkException.
            throw new SdkException(e.getMessage());
        }
    }

    @Override
    public String getString(String name) {
        // A null name yields the literal text null rather than a lookup.
        if (name == null) {
            return "null";
        } else {
            String pkgName = this.app.getPackageName();
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws
            // Resources.NotFoundException.
            int id = this.app.getResources().getIdentifier(name, "string", pkgName);
            return this.app.getString(id);
        }
    }

    @Override
    public boolean isInitialized() {
        // Returns the flag that setDebug sets.
        return this.debug;
    }

    @Override
    public PersistentList openList(String name) {
        return new PersistentList(name);
    }

    @Override
    public RequestSender getPreferences() {
        return this.requestSender;
    }

    @Override
    public String getCountry() {
        return Registry.getInstance().getString("email");
    }

    @Override
    public String getModel() {
        // Concatenates the library version string, an underscore, the OS version helper value and
        // the build part. It then adds the Android release and ends in a semicolon; with release
        // 13 the tail is ;Android 13;.
        return "Acorn-Client " + this.version.getVersionString() + "_" + OsVersionHelper.getOsVersion() + this.version.getBuild() + ";Android " + Build.VERSION.RELEASE + ";";
    }

    @Override
    public Observer openLocation(TaskId appCtx) {
        return new HttpTransport(appCtx);
    }

    @Override
    public Logger getProfile() {
        return LoggerFactory.getLogger();
    }

    @Override
    public Settings2 getConfig() {
        // Builds a new ProcessFinder around the application on every call.
        return new ProcessFinder(this.app);
    }

    /**
     * Reads authinfo.txt fully in 1 KB chunks and decodes it as UTF-8. A missing or unreadable
     * file yields {}, the same text that flush writes.
     */
    @Override
    public String getSerial() {
        String contents = "{}";
        String fn = "authinfo.txt";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            try (FileInputStream fis = this.app.openFileInput(fn)) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = fis.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }
            }

            // Decoding happens only after the read loop completes, so an IOException partway
            // through leaves contents at {} instead of a partial text.
            contents = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            bos.close();
        } catch (FileNotFoundException e) {
            AppLogger.error(Subsystem.MAIN, AcornLibraryImpl.class, "in getAuthenticationInformation() FileNotFoundException thrown: " + e.getMessage());
        } catch (IOException e) {
            AppLogger.error(Subsystem.MAIN, AcornLibraryImpl.class, "in getAuthenticationInformation() IOException thrown: " + e.getMessage());
        }
        return contents;
    }

    @Override
    public void setPreferences(RequestSender notifier) {
        // A null argument installs a new do-nothing sender, so getPreferences never returns null.
        if (notifier != null) {
            this.requestSender = notifier;
        } else {
            this.requestSender = new RequestSender() {

                @Override
                public void addHeader(String str) {
                }

                @Override
                public void post(String str, HashMap map) {
                }
            };
        }
    }

    @Override
    public Validator getState() {
        return PhoneNumberMatcher.getInstance();
    }


    @Override
    public void setLogLevel(int loginMode) {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    @Override
    public void onChanged() {
        // Forwards only when supports has stored a listener.
        if (this.changeListener != null) {
            this.changeListener.onChanged();
        }

    }

    @Override
    public void setLanguage(String authInfo) {
        // Overwrites authinfo.txt in private mode. getBytes uses the platform default charset,
        // which is UTF-8 on Android and matches getSerial's decoding.
        try (FileOutputStream fos = this.app.openFileOutput("authinfo.txt", 0)) {
            fos.write(authInfo.getBytes());
        } catch (FileNotFoundException e) {
            AppLogger.error(Subsystem.MAIN, AcornLibraryImpl.class, "in updateAuthenticationInformation() FileNotFoundException thrown: " + e.getMessage());
        } catch (IOException e) {
            AppLogger.error(Subsystem.MAIN, AcornLibraryImpl.class, "in updateAuthenticationInformation() IOException thrown: " + e.getMessage());
        }
    }

    @Override
    public OutputStreamProvider openDatabase(String folderName, boolean append) {
        return new FileOutputProvider(folderName, append);
    }

    @Override
    public String getHost() {
        return this.app.getPackageName();
    }

    @Override
    public Filter2 getNetwork() {
        return new NetworkFilter();
    }

    @Override
    public ComponentName2 getNetworkInfo() {
        // Loads on first use; a failed package lookup still sets the unknown-no-metadata fallback,
        // so this loads at most once.
        if (this.componentName == null) {
            loadAppMetadata(this.app);
        }
        return this.componentName;
    }

    @Override
    public String getUrl() {
        return Registry.getInstance().getString("accountid");
    }

    @Override
    public SessionManager createConnection(TaskId taskId, BleEventListener discBleDriver) {
        // Marks that a BLE central has been created; dispatch resets the flag.
        started = true;
        return new BleCentral(this, taskId, discBleDriver);
    }

    @Override
    public Map getProperties() {
        // Null until applyWhenReady has seen NetworkState finish loading.
        return this.properties;
    }

    @Override
    public boolean isMetered() {
        return NetworkState.getInstance(this.app).isValid();
    }

    /**
     * Synchronized lazy init. It also creates and registers the activity tracker if dispatch has
     * not run yet, so StorageEntryImpl always receives a non-null tracker.
     */
    @Override
    public synchronized StorageEntry getStorage() {
        if (this.activityTracker == null) {
            ActivityTracker tracker = new ActivityTracker(this.app);
            this.activityTracker = tracker;
            this.app.registerActivityLifecycleCallbacks(tracker);
        }

        if (this.storage == null) {
            this.storage = new StorageEntryImpl(DeviceStateMonitor.getInstance(EventDispatcher.getInstance(), this), this.activityTracker);
        }

        return this.storage;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public Interval getTiming() {
        return new ElapsedRealtimeClock();
    }

    @Override
    public String getVendor() {
        return Registry.getInstance().getString("username");
    }

    /**
     * Turns a map into a local broadcast whose action is eventName. Each key becomes an extra name
     * and each value is put with the first matching type in the chain. String is tested before
     * Serializable and CharSequence, so the CharSequence branch is reached only by values that are
     * not Serializable. A null or unsupported value throws midway, and nothing is sent.
     */
    @Override
    public void logEvent(String eventName, HashMap map) {
        Intent intent = new Intent(eventName);
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                intent.putExtra((String) entry.getKey(), (String) value);
            } else if (value instanceof String[]) {
                intent.putExtra((String) entry.getKey(), (String[]) value);
            } else if (value instanceof Boolean) {
                intent.putExtra((String) entry.getKey(), (Boolean) value);
            } else if (value instanceof Boolean[]) {
                intent.putExtra((String) entry.getKey(), (Boolean[]) value);
            } else if (value instanceof Short) {
                intent.putExtra((String) entry.getKey(), (Short) value);
            } else if (value instanceof Short[]) {
                intent.putExtra((String) entry.getKey(), (Short[]) value);
            } else if (value instanceof Integer) {
                intent.putExtra((String) entry.getKey(), (Integer) value);
            } else if (value instanceof Integer[]) {
                intent.putExtra((String) entry.getKey(), (Integer[]) value);
            } else if (value instanceof Long) {
                intent.putExtra((String) entry.getKey(), (Long) value);
            } else if (value instanceof Long[]) {
                intent.putExtra((String) entry.getKey(), (Long[]) value);
            } else if (value instanceof Float) {
                intent.putExtra((String) entry.getKey(), (Float) value);
            } else if (value instanceof Float[]) {
                intent.putExtra((String) entry.getKey(), (Float[]) value);
            } else if (value instanceof Double) {
                intent.putExtra((String) entry.getKey(), (Double) value);
            } else if (value instanceof Double[]) {
                intent.putExtra((String) entry.getKey(), (Double[]) value);
            } else if (value instanceof Byte) {
                intent.putExtra((String) entry.getKey(), (Byte) value);
            } else if (value instanceof Byte[]) {
                intent.putExtra((String) entry.getKey(), (Byte[]) value);
            } else if (value instanceof Parcelable) {
                intent.putExtra((String) entry.getKey(), (Parcelable) value);
            } else if (value instanceof Parcelable[]) {
                intent.putExtra((String) entry.getKey(), (Parcelable[]) value);
            } else if (value instanceof Serializable) {
                intent.putExtra((String) entry.getKey(), (Serializable) value);
            } else if (value instanceof CharSequence) {
                intent.putExtra((String) entry.getKey(), (CharSequence) value);
            } else {
                throw new RuntimeException("unsupported extra type in AgsLibraryImpl.postNotification");
            }
        }

        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this.app).sendBroadcast(intent);
    }

    @Override
    public String getSdkVersion() {
        return Registry.getInstance().getString("bigaccount");
    }

    @Override
    public StatusCallback getStatusCallback() {
        return SensorHub.getInstance();
    }

    @Override
    public String getHardwareId() {
        // Loads on first call; if the package lookup failed, versionName stays null and the lookup
        // is retried each time.
        if (this.versionName == null) {
            loadAppMetadata(this.app);
        }

        return this.versionName;
    }
}
