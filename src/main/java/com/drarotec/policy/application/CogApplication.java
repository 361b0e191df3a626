/*
 * Owns the one-time, process-wide startup of the service layer and the static state that other
 * components read. onMAMCreate opens the Acorn preferences and broadcasts RESTART_SERVICE, so the
 * receiver schedules the starter job. Callers then use startMinimalAcorn or startFullAcorn, which
 * run initialize once under a lock; the full start also initializes the manager with consent and
 * starts the sensor hub. The MARE preference drives the repeating alarm and the periodic work,
 * both at initialize and later through a preference listener. Push token calls reach Firebase only
 * when a Firebase app is configured.
 */
package com.drarotec.policy.application;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.activation.ActivationHelper;
import analytics.AnalyticsManager;
import auth.AuthManager;
import base.BaseApplication;
import core.Core;
import app.defect.AppLogger;
import app.defect.Subsystem;
import diagnostics.DiagnosticRegistry;
import packages.PackageHelper;
import app.sensors.SensorHub;
import service.AcornService;
import activity.moving.ExitDetectorFactory;
import app.util.ExitHandlers;
import app.util.UncaughtHandler;

import com.drarotec.policy.screen.CogMainActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class CogApplication extends BaseApplication implements ActivityLifecycleCallbacks, androidx.work.Configuration.Provider
{
    /**
     * Guards startup so that concurrent callers run initialize and the full start at most once.
     */
    private static final Object lock = new Object();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so the unlocked first checks see a true written by another thread. initialized is
     * set as the last step of initialize, so once it reads true, every field set earlier in
     * initialize is visible.
     */
    private static volatile boolean initialized;
    private static volatile boolean fullyStarted;
    private static AcornManager acorn;
    private static String localeTag;

    /**
     * versionCode and packageName keep zero and null until initialize runs, and also if its
     * package lookup fails.
     */
    private static int versionCode;
    private static String packageName;
    private static Application application;
    private static SharedPreferences preferences;

    /**
     * Kept in a field because SharedPreferences holds listeners weakly; without this reference the
     * listener could be collected and stop seeing MARE changes.
     */
    private PreferenceChangeListener preferenceListener;

    /**
     * Set when a CogMainActivity is created and cleared when one is destroyed; no other callback
     * changes it.
     */
    private static boolean mainActivityVisible = false;

    private static String localeTagOf(Configuration configuration)
    {
        // Only the first locale in the list counts, as a language tag such as en-US.
        return configuration.getLocales().get(0).toLanguageTag();
    }

    /**
     * Holder classes create the AcornService and ServiceLauncher instances on first use. The JVM
     * initializes each holder class, and so its instance, once and thread-safely when the field is
     * first read.
     */
    private static abstract class AcornServiceHolder
    {
        static AcornService instance = new AcornService();
    }

    private static abstract class FleetServiceHolder
    {
        static ServiceLauncher instance = new ServiceLauncher();
    }

    public static boolean isMareEnabled(Context context)
    {
        return ServiceLauncher.isActiveServiceRunning(context);
    }

    public static boolean isFleetOrGuardian()
    {
        // packageName is set only by initialize, so this must run after the minimal start.
        return packageName.endsWith("fleetsafer") || packageName.endsWith("guardian");
    }

    public static void startAcornServices()
    {
        AcornServiceHolder.instance.start();
    }

    public static void stopAcornServices()
    {
        AcornServiceHolder.instance.stop();
    }

    public static AcornManager startFullAcorn(Application app)
    {
        // The unlocked check skips the lock once the full start is done. The check repeats inside
        // the lock because another thread may have finished the start while this one waited.
        if (!fullyStarted) {
            Log.i("COGO", "start full acorn");
            synchronized (lock) {
                if (!initialized) {
                    initialize(app);
                }
                if (!fullyStarted) {
                    // Either sync being enabled or consent being granted is enough; the same rule
                    // sets the library's debug flag in initialize.
                    boolean consent = SessionUtils.isSyncEnabled() || SessionUtils.isConsentGranted();
                    acorn.initialize(consent);
                    SensorHub.getInstance().initialise();
                    fullyStarted = true;
                }
            }
        }
        return acorn;
    }

    public static AcornManager startMinimalAcorn(Application app)
    {
        // Uses the same double-checked pattern as startFullAcorn, but runs only initialize,
        // without the manager's consent initialize or the sensor hub.
        if (!initialized) {
            Log.i("COGO", "start minimal acorn");
            synchronized (lock) {
                if (!initialized) {
                    initialize(app);
                }
            }
        }
        return acorn;
    }

    /**
     * Called from the starter job. It points the launcher at the application context and lets the
     * launcher choose which service to start.
     */
    public static void initAcorn(Context appContext)
    {
        LibraryLoader.getLibrary().report(appContext.getApplicationContext());
        FleetServiceHolder.instance.setContext(appContext.getApplicationContext());
        FleetServiceHolder.instance.startAppropriateService();
    }

    public static void shutdownAcorn()
    {
        acorn.shutdown();
    }

    public static void runInBackground(Runnable r)
    {
        FleetServiceHolder.instance.stopServices(r);
    }

    public static void postRunnable(Runnable r)
    {
        AcornServiceHolder.instance.post(r);
    }

    /**
     * The Firebase push channel, or null when this build has no Firebase app configured. A new
     * token reaches CogFirebaseMessagingService.onNewToken.
     */
    private static FirebaseMessaging pushChannel()
    {
        // Each call looks the channel up again, so callers test it and then use it through
        // separate lookups. application must already be set.
        return FirebaseApp.getApps(application).isEmpty() ? null : FirebaseMessaging.getInstance();
    }

    public static void refreshPushToken()
    {
        if (pushChannel() != null) {
            pushChannel().getToken();
        }
    }

    /**
     * Drops the token, then asks for a new one.
     */
    public static void renewPushToken()
    {
        if (pushChannel() != null) {
            // The new token is requested only after the delete task completes, whether it
            // succeeded or failed.
            pushChannel().deleteToken().addOnCompleteListener(task -> pushChannel().getToken());
        }
    }

    /**
     * Turns the channel's registration off and on again.
     */
    public static void restartPushChannel()
    {
        if (pushChannel() != null) {
            pushChannel().setAutoInitEnabled(false);
            pushChannel().setAutoInitEnabled(true);
        }
    }

    /**
     * Runs the work on the main thread.
     */
    public static void post(Runnable r)
    {
        mainHandler.post(r);
    }

    /**
     * True once the minimal start has run in this process.
     */
    public static boolean isReady(Context context)
    {
        return initialized;
    }

    /**
     * The minimal start, for components that run before any activity.
     */
    public static void initialize(Context context)
    {
        // This public entry goes through startMinimalAcorn, so the private initialize still runs
        // at most once and under the lock.
        startMinimalAcorn((Application) context.getApplicationContext());
    }

    /**
     * Reads preferences for the MARE flag, so onMAMCreate must have opened them first. It runs
     * only under the lock from the start methods.
     */
    private static void initialize(Application app)
    {
        application = app;
        LibraryLoader.getLibrary().report(app);
        AuthManager.getInstance().init(app);
        AnalyticsManager.getInstance().init(app);
        ExitDetectorFactory.getExitDetector(app).startDetector();

        // Installs a process-wide handler for uncaught exceptions that broadcasts RESTART_SERVICE
        // to the receiver, so a crash leads to the starter job being scheduled again.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler((t, e) -> {
            Log.i("COGO", "Acorn service sending RESTART_SERVICE intent on unhandled exception");
            Intent intent = new Intent("com.cogosense.action.RESTART_SERVICE");
            ComponentName cn = new ComponentName(app, CogAppStartReceiver.class);
            intent.setComponent(cn);
            app.sendBroadcast(intent);
        }));

        boolean consent = SessionUtils.isSyncEnabled() || SessionUtils.isConsentGranted();
        LibraryLoader.getLibrary().setDebug(consent);

        try {
            PackageInfo pinfo = PackageHelper.getPackageInfo(application.getPackageManager(), application.getPackageName(), PackageManager.GET_META_DATA);
            versionCode = pinfo.versionCode;
            packageName = pinfo.packageName;
        }
        catch (PackageManager.NameNotFoundException e) {
            AppLogger.error(Subsystem.MAIN, CogApplication.class, "WTF, unable to find our own package info");
        }

        // Records the starting locale, which onConfigurationChanged compares against later tags.
        localeTag = localeTagOf(application.getResources().getConfiguration());

        acorn = AcornManager.init(app);

        AppLogger.debug(Subsystem.MAIN, CogApplication.class, "started minimal acorn infrastructure for " + acorn.getComponentName().getSuffix());

        // With MARE on, the alarm and the periodic work are set again in every process that
        // starts, not only when the preference changes.
        if (preferences.getBoolean("MARE", false)) {
            Log.i("COGO", "MARE is enabled, enabling periodic work and starting periodic alarm");
            CogAppStartReceiver.startRepeatingAlarm(app);
            CogPeriodicSystemCheckWorker.scheduleRefreshWork(app);
        }

        AcornServiceHolder.instance.start();

        // The exit hook cancels the alarm and the periodic work unless exit handling is enabled
        // and MARE is on. When exit handling is enabled, it then ends the process with the stored
        // status.
        ExitHandlers.register(() -> {
            if (!ExitHandlers.enabled || !preferences.getBoolean("MARE", false)) {
                CogAppStartReceiver.cancelRepeatingAlarm(app);
                CogPeriodicSystemCheckWorker.cancelRefreshWork(app);
            }
            if (ExitHandlers.enabled) {
                System.exit(ExitHandlers.exitStatus);
            }
            ExitHandlers.disableSystemExit();
            mainHandler.postDelayed(() -> LibraryLoader.getLibrary().setLogLevel(ExitHandlers.exitStatus), 5000);
        });
        initialized = true;
    }

    public static int getVersionCode()
    {
        return versionCode;
    }

    public static String getAcornId()
    {
        return acorn.getComponentName().getSuffix();
    }

    public static String getAppPackageName()
    {
        return packageName;
    }

    public static void resumeServices()
    {
        AcornServiceHolder.instance.resume();
    }

    public static AcornManager getAcorn()
    {
        return acorn;
    }

    /**
     * The engine as the push commands reach it.
     */
    public static Core getCore()
    {
        return new Core();
    }

    public static Application getApplication()
    {
        return application;
    }

    public static Application getInstance()
    {
        return application;
    }

    public void showToast(final String message, final int duration)
    {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(CogApplication.this, message, duration).show());
    }

    @Override
    public void onMAMCreate()
    {
        super.onMAMCreate();
        // Set here first because pushChannel and the static getters read it, and initialize may
        // not have run yet.
        application = this;
        LibraryLoader.getLibrary().report(this);
        Log.i("COGO", "app started");
        registerActivityLifecycleCallbacks(CogApplication.this);

        preferences = getSharedPreferences("Acorn", MODE_PRIVATE);
        preferenceListener = new PreferenceChangeListener(this);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        Log.i("COGO", "Acorn service sending RESTART_SERVICE on app start");
        // Sends RESTART_SERVICE to the receiver, which schedules the starter job, so each process
        // start also brings the service up through initAcorn.
        Intent intent = new Intent("com.cogosense.action.RESTART_SERVICE");
        ComponentName cn = new ComponentName(this, CogAppStartReceiver.class);
        intent.setComponent(cn);
        sendBroadcast(intent);

        if (ActivationHelper.isLowMemoryDevice(this))
            DiagnosticRegistry.getInstance().setString("Android GO", "yes");
    }

    /**
     * WorkManager starts on demand with the job id range that the starter job keeps clear of.
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration()
    {
        return new androidx.work.Configuration.Builder().setJobSchedulerJobIdRange(1000, 2000).build();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        AuthManager.getInstance().release();
        unregisterActivityLifecycleCallbacks(CogApplication.this);
        FleetServiceHolder.instance.stop();
        ExitDetectorFactory.getExitDetector(this).stopDetector();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        if (activity instanceof CogMainActivity) {
            mainActivityVisible = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        if (activity instanceof CogMainActivity) {
            mainActivityVisible = false;
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {

    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        String newLocaleTag = localeTagOf(newConfig);
        // A null tag means initialize has not run, so changes before the minimal start are
        // ignored. Otherwise settings reset only when the first locale differs, for example en-US
        // to fr-FR, and the new tag is kept.
        if (localeTag != null && !localeTag.equals(newLocaleTag)) {
            localeTag = newLocaleTag;
            SensorHub.getInstance().resetSettings();
        }
    }

    private static class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        private final Context context;

        PreferenceChangeListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Only the MARE key matters; every other preference change is ignored.
            if (key.equals("MARE")) {
                if (sharedPreferences.getBoolean("MARE", false)) {
                    Log.i("COGO", "MARE is enabled, enabling receivers, starting periodic alarm");
                    // The receiver is enabled before the alarm starts so that its broadcasts can
                    // be delivered. On disable, the alarm and the work are cancelled before the
                    // component is turned off.
                    ServiceLauncher.enableComponent(context, new ComponentName(context, CogAppStartReceiver.class));
                    CogAppStartReceiver.startRepeatingAlarm(context);
                    CogPeriodicSystemCheckWorker.scheduleRefreshWork(context);
                } else {
                    Log.i("COGO", "MARE is disabled, stopping periodic alarm, disabling receivers");
                    CogAppStartReceiver.cancelRepeatingAlarm(context);
                    CogPeriodicSystemCheckWorker.cancelRefreshWork(context);
                    ServiceLauncher.disableComponent(context, new ComponentName(context, CogAppStartReceiver.class));
                }
            }
        }
    }
}
