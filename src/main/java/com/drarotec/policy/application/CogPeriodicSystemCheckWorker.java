/*
 * Runs a periodic background check of the permissions and settings the app depends on, reports the
 * result and keeps the push channel and daily restarts in line. scheduleRefreshWork enqueues this
 * worker as unique periodic work, and cancelRefreshWork removes it. On each run, doWork first
 * retries until the app and the EVENTS channel exist. It then checks each permission, showing or
 * cancelling its notification and filling one Attributes map that is sent on EVENTS. After that it
 * checks push-channel ages, starts the opt-in registration and may exit the process for a daily
 * restart. Finally it waits until the registration callback or the failure path sets
 * pendingResult, and returns that result.
 */
package com.drarotec.policy.application;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.store.Readiness;
import app.store.TaskState;
import app.store.Transaction;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.drarotec.policy.permissions.PermissionManager;

import app.activation.ActivationHelper;
import metrics.MetricsReporter;
import app.config.EventChannel;
import sensors.SensorDefaults;
import app.event.Attributes;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.messages.OptInNotifier;
import app.messages.PermissionState;
import app.messages.ServerResponse;
import app.messages.TriStateFlag;
import power.PowerSettings;
import app.registry.PersistedValue;
import app.task.EventDispatcher;
import app.task.TaskId;
import app.util.ExitHandlers;
import app.util.ResponseHolder;

import activity.moving.AppRunTracker;
import tracking.AppStateRefresher;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Each permission check sets a "missing" flag after its metric is reported and clears it when the
 * permission is present, so a metric is reported once per loss on this worker instance.
 */
public class CogPeriodicSystemCheckWorker extends Worker
{
    private boolean locationMissingNotified = false;
    private boolean bluetoothMissingNotified = false;
    private boolean accelerometerMissingNotified = false;
    private boolean exactAlarmsMissingNotified = false;
    private boolean drawOverlaysMissingNotified = false;
    private boolean batteryOptimizationMissingNotified = false;
    private boolean appHibernationMissingNotified = false;
    private boolean notificationsMissingNotified = false;
    private boolean mdmMissingNotified = false;
    private boolean foregroundServiceMissingNotified = false;
    private boolean callMissingNotified = false;

    /**
     * Written by the registration callback or the failure path and polled by the loop at the end
     * of doWork; volatile makes a write from another thread visible to that loop.
     */
    private volatile Result pendingResult = null;
    /**
     * Per-process guard: once set, later scheduleRefreshWork calls do nothing until
     * cancelRefreshWork clears it.
     */
    private static boolean scheduled = false;

    public CogPeriodicSystemCheckWorker(Context context, WorkerParameters workerParameters)
    {
        super(context, workerParameters);
    }

    /**
     * Cancels by the same unique work name used when scheduling, then clears the guard so the next
     * schedule call enqueues again.
     */
    public static void cancelRefreshWork(final Context context)
    {
        final WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        workManager.cancelUniqueWork("com.cogosense.app.refresh");
        scheduled = false;
    }

    /**
     * Only the first call in a process enqueues; repeated calls are ignored while the guard is
     * set.
     */
    public static void scheduleRefreshWork(final Context context)
    {
        if (!scheduled)
        {
            final Context appContext = context.getApplicationContext();

            final Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Runs every 30 minutes, only on a connected network, starting 5 minutes after
            // enqueue; a retry waits 10 s times the attempt count under the linear policy, e.g. 10
            // s, 20 s, 30 s.
            final PeriodicWorkRequest worker = new PeriodicWorkRequest.Builder(CogPeriodicSystemCheckWorker.class, 30, TimeUnit.MINUTES)
                    .addTag("com.cogosense.app.refresh.tag")
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                    .setInitialDelay(5, TimeUnit.MINUTES)
                    .build();

            final WorkManager workManager = WorkManager.getInstance(appContext);
            // REPLACE swaps out any existing work under this name, so a fresh process restarts the
            // schedule rather than adding a second chain.
            workManager.enqueueUniquePeriodicWork("com.cogosense.app.refresh", ExistingPeriodicWorkPolicy.REPLACE, worker);
            scheduled = true;
        }
    }

    /**
     * Returns retry when the app or channel is not ready; otherwise the result comes from the
     * registration step, and a daily restart may end the process before returning.
     */
    @Override
    public Result doWork()
    {
        Log.i("COGO", "periodic system check worker running");

        // Initialization is started here, but the worker still returns retry, so the checks run on
        // a later attempt under the backoff above.
        if (!CogApplication.isReady(getApplicationContext()))
        {
            Log.i("COGO", "app not ready - deferring work");
            CogApplication.initialize(getApplicationContext());
            return Result.retry();
        }
        // No initialize call on this path; the check is only retried until the EVENTS channel is
        // registered.
        if (EventDispatcher.getInstance().find(EventChannel.EVENTS) == null)
        {
            Log.i("COGO", "policy library not ready - deferring work");
            return Result.retry();
        }

        final AppLogger logger = new AppLogger(Subsystem.MAIN);
        final AppLogger pushLogger = new AppLogger(Subsystem.PUSH);
        // These seven persisted flags, all defaulting to false, decide whether location is
        // required: if any is true, location is checked, otherwise it is reported as NOTREQUIRED.
        final PersistedValue mare = new PersistedValue("MARE", false);
        final PersistedValue mebd = new PersistedValue("MEBD", false);
        final PersistedValue merm = new PersistedValue("MERM", false);
        final PersistedValue mgps = new PersistedValue("MGPS", false);
        final PersistedValue pdarle = new PersistedValue("PDARLE", false);
        final PersistedValue mlme = new PersistedValue("MLME", false);
        final PersistedValue mdtme = new PersistedValue("MDTME", false);
        // Only bit 0 of this value is used below: 3 (binary 11) makes Bluetooth required, while 2
        // (binary 10) marks it NOTREQUIRED.
        final PersistedValue bleServiceStatus = new PersistedValue("bSafeBleServiceConnactionStatus", 0);

        PolicyNotificationManager policyNotifications = new PolicyNotificationManager(getApplicationContext());

        // The bucket name is mapped to a metric below; only the frequent, rare and restricted
        // buckets are also written to the trace log.
        final String standbyBucket = ActivationHelper.getAppStandbyBucket2(CogApplication.getInstance());

        AppStateRefresher.getInstance(getApplicationContext()).refresh();

        switch (standbyBucket)
        {
            case "active":
                MetricsReporter.getInstance().report(MetricsReporter.Event.StandbyBucketActive);
                break;
            case "working_set":
                MetricsReporter.getInstance().report(MetricsReporter.Event.StandbyBucketWorkingSet);
                break;
            case "frequent":
                MetricsReporter.getInstance().report(MetricsReporter.Event.StandbyBucketFrequent);
                logger.trace(this, "Android periodic system check running, current standby app bucket is " + standbyBucket);
                break;
            case "rare":
                MetricsReporter.getInstance().report(MetricsReporter.Event.StandbyBucketRare);
                logger.trace(this, "Android periodic system check running, current standby app bucket is " + standbyBucket);
                break;
            case "restricted":
                MetricsReporter.getInstance().report(MetricsReporter.Event.StandbyBucketRestricted);
                logger.trace(this, "Android periodic system check running, current standby app bucket is " + standbyBucket);
                break;
            case "unavailable":
            // Any bucket name not listed above is reported as unavailable.
            default:
                MetricsReporter.getInstance().report(MetricsReporter.Event.StandbyBucketUnavailable);
                break;
        }

        final Attributes attributes = new Attributes();
        // When storage is not open, notifications are neither shown nor cancelled-and-reshown;
        // missing permissions are still reported as metrics and DENIED attributes.
        final boolean allowPrompts = LibraryLoader.getLibrary().getStorage().isOpen();

        // Each check below follows one pattern: granted puts ALLOWED, cancels its notification and
        // clears its flag; missing shows the notification if none is showing and prompts are
        // allowed, reports the metric once and puts DENIED.
        if (mare.getBoolean() || mebd.getBoolean() || merm.getBoolean() || mgps.getBoolean() || pdarle.getBoolean()
                || mlme.getBoolean() || mdtme.getBoolean())
        {
            Readiness readiness = LibraryLoader.getLibrary().getStorage().getMetadata();
            // If the readiness metadata does not report isClosed, location state is not judged and
            // is sent as UNKNOWN.
            if (readiness.isClosed())
            {
                boolean status = readiness.isAvailable();
                boolean locationEnabled = readiness.isEnabled();
                if (status && locationEnabled)
                {
                    attributes.put("location", PermissionState.ALLOWED);
                    policyNotifications.cancelLocationNotification();
                    locationMissingNotified = false;
                }
                else
                {
                    // Checking for an existing notification first keeps each run from posting a
                    // duplicate.
                    if (!policyNotifications.hasLocationNotification() && allowPrompts)
                    {
                        policyNotifications.showLocationNotification();
                    }
                    if (!locationMissingNotified)
                    {
                        MetricsReporter.getInstance().report(MetricsReporter.Event.PermissionLocationMissing);
                        locationMissingNotified = true;
                    }

                    attributes.put("location", PermissionState.DENIED);
                }
            }
            else
            {
                attributes.put("location", PermissionState.UNKNOWN);
            }
        }
        else
        {
            attributes.put("location", PermissionState.NOTREQUIRED);
        }

        // Same pattern as location, with the writer's isReadOnly deciding between a judged state
        // and UNKNOWN.
        if ((bleServiceStatus.getInt() & 1) == 1)
        {
            Transaction transaction = LibraryLoader.getLibrary().getStorage().getWriter();
            if (transaction.isReadOnly())
            {
                boolean status = transaction.isRolledBack();
                boolean bluetoothEnabled = transaction.isActive();
                if (status && bluetoothEnabled)
                {
                    attributes.put("bluetooth", PermissionState.ALLOWED);
                    policyNotifications.cancelBluetoothNotification();
                    bluetoothMissingNotified = false;
                }
                else
                {
                    if (!policyNotifications.hasBluetoothNotification() && allowPrompts)
                    {
                        policyNotifications.showBluetoothNotification();
                    }
                    if (!bluetoothMissingNotified)
                    {
                        MetricsReporter.getInstance().report(MetricsReporter.Event.PermissionBluetoothMissing);
                        bluetoothMissingNotified = true;
                    }

                    attributes.put("bluetooth", PermissionState.DENIED);
                }
            }
            else
            {
                attributes.put("bluetooth", PermissionState.UNKNOWN);
            }
        }
        else
        {
            attributes.put("bluetooth", PermissionState.NOTREQUIRED);
        }

        // The accelerometer has no "required" gate, so it is always reported as ALLOWED, DENIED or
        // UNKNOWN.
        TaskState taskState = LibraryLoader.getLibrary().getStorage().getReader();
        if (taskState.isReady())
        {
            boolean status = taskState.isDone();
            boolean isEnabled = taskState.isBusy();
            if (status && isEnabled)
            {
                attributes.put("accelerometer", PermissionState.ALLOWED);
                policyNotifications.cancelPhysicalActivityNotification();
                accelerometerMissingNotified = false;
            }
            else
            {
                if (!policyNotifications.hasPhysicalActivityNotification() && allowPrompts)
                {
                    policyNotifications.showPhysicalActivityNotification();
                }
                if (!accelerometerMissingNotified)
                {
                    MetricsReporter.getInstance().report(MetricsReporter.Event.PermissionPhysicalActivityMissing);
                    accelerometerMissingNotified = true;
                }

                attributes.put("accelerometer", PermissionState.DENIED);
            }
        }
        else
        {
            attributes.put("accelerometer", PermissionState.UNKNOWN);
        }

        // The exact-alarm, overlay and battery checks exist only on Android 12 (API 31) and later;
        // on older versions none of these three attributes is put.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.S)
        {

            AlarmManager alarmManager = ContextCompat.getSystemService(getApplicationContext(), AlarmManager.class);

            if (alarmManager != null)
            {
                if (!alarmManager.canScheduleExactAlarms())
                {
                    if (!policyNotifications.hasExactAlarmNotification() && allowPrompts)
                    {
                        policyNotifications.showExactAlarmNotification();
                    }
                    if (!exactAlarmsMissingNotified)
                    {
                        MetricsReporter.getInstance().report(MetricsReporter.Event.PermissionExactAlarmsMissing);
                        exactAlarmsMissingNotified = true;
                    }

                    attributes.put("backgroundExactAlarms", PermissionState.DENIED);
                }
                else
                {
                    attributes.put("backgroundExactAlarms", PermissionState.ALLOWED);
                    policyNotifications.cancelExactAlarmNotification();
                    exactAlarmsMissingNotified = false;
                }
            }
            else
            {
                attributes.put("backgroundExactAlarms", PermissionState.UNKNOWN);
            }

            // Exactly one of two keys is sent: without an active profile owner the overlay
            // permission is checked as backgroundSystemAlert; with one, battery optimization is
            // checked as backgroundBatteryOptimizationOff.
            if (!ActivationHelper.isProfileOwnerActive(getApplicationContext()))
            {
                if (!android.provider.Settings.canDrawOverlays(getApplicationContext()))
                {
                    if (!policyNotifications.hasOverlayNotification() && allowPrompts)
                    {
                        policyNotifications.showOverlayNotification();
                    }
                    if (!drawOverlaysMissingNotified)
                    {
                        MetricsReporter.getInstance().report(MetricsReporter.Event.PermissionDrawOverlaysMissing);
                        drawOverlaysMissingNotified = true;
                    }

                    attributes.put("backgroundSystemAlert", PermissionState.DENIED);
                }
                else
                {
                    attributes.put("backgroundSystemAlert", PermissionState.ALLOWED);
                    policyNotifications.cancelOverlayNotification();
                    drawOverlaysMissingNotified = false;
                }
            }
            else if (!PowerSettings.isBatteryOptimizationOff())
            {
                if (!policyNotifications.hasBatteryNotification() && allowPrompts)
                {
                    policyNotifications.showBatteryNotification();
                }
                if (!batteryOptimizationMissingNotified)
                {
                    MetricsReporter.getInstance().report(MetricsReporter.Event.PermissionBatteryOptimizationOffMissing);
                    batteryOptimizationMissingNotified = true;
                }

                attributes.put("backgroundBatteryOptimizationOff", PermissionState.DENIED);
            }
            else
            {
                attributes.put("backgroundBatteryOptimizationOff", PermissionState.ALLOWED);
                policyNotifications.cancelBatteryNotification();
                batteryOptimizationMissingNotified = false;
            }
        }

        // Notification access is checked on every version and has no NOTREQUIRED state.
        if (!policyNotifications.isNotificationEnabled())
        {
            if (!policyNotifications.hasNotificationAccessNotification() && allowPrompts)
            {
                policyNotifications.showNotificationAccessNotification();
            }
            if (!notificationsMissingNotified)
            {
                MetricsReporter.getInstance().report(MetricsReporter.Event.PermissionPushNotificationMissing);
                notificationsMissingNotified = true;
            }

            attributes.put("notifications", PermissionState.DENIED);
        }
        else
        {
            attributes.put("notifications", PermissionState.ALLOWED);
            policyNotifications.cancelNotificationAccessNotification();
            notificationsMissingNotified = false;
        }

        final PermissionManager permissions = new PermissionManager();
        // Three states: UNKNOWN when hibernation cannot be checked, NOTREQUIRED when it is not
        // needed, otherwise ALLOWED or DENIED from whether hibernation is disabled.
        if (permissions.canCheckAppHibernation())
        {
            if (permissions.isAppHibernationRequired())
            {
                if (permissions.isAppHibernationDisabled())
                {
                    attributes.put("appHibernationDisable", PermissionState.ALLOWED);
                    policyNotifications.cancelHibernationNotification();
                    appHibernationMissingNotified = false;
                }
                else
                {
                    if (!policyNotifications.hasHibernationNotification() && allowPrompts)
                    {
                        policyNotifications.showHibernationNotification();
                    }
                    if (!appHibernationMissingNotified)
                    {
                        MetricsReporter.getInstance().report(MetricsReporter.Event.PermissionAppHibernationDisableMissing);
                        appHibernationMissingNotified = true;
                    }

                    attributes.put("appHibernationDisable", PermissionState.DENIED);
                }
            }
            else
            {
                attributes.put("appHibernationDisable", PermissionState.NOTREQUIRED);
            }
        }
        else
        {
            attributes.put("appHibernationDisable", PermissionState.UNKNOWN);
        }

        // Device admin is judged only when required; otherwise NOTREQUIRED.
        if (permissions.isDeviceAdminRequired())
        {
            if (!permissions.isDeviceAdminActive())
            {
                if (!policyNotifications.hasMdmNotification() && allowPrompts)
                {
                    policyNotifications.showMdmNotification();
                }
                if (!mdmMissingNotified)
                {
                    MetricsReporter.getInstance().report(MetricsReporter.Event.PermissionMdmMissing);
                    mdmMissingNotified = true;
                }
                attributes.put("deviceAdmin", PermissionState.DENIED);
            }
            else
            {
                attributes.put("deviceAdmin", PermissionState.ALLOWED);
                policyNotifications.cancelMdmNotification();
                mdmMissingNotified = false;
            }
        }
        else
        {
            attributes.put("deviceAdmin", PermissionState.NOTREQUIRED);
        }

        // Defaults to true, so an unset value counts as ALLOWED; only an explicitly stored false
        // gives DENIED.
        final PersistedValue serviceStartInBackground = new PersistedValue("serviceStartInBackground", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (!serviceStartInBackground.getBoolean())
            {
                if (!policyNotifications.hasSecondaryNotification() && allowPrompts)
                {
                    policyNotifications.showSecondaryNotification();
                }
                if (!foregroundServiceMissingNotified)
                {
                    MetricsReporter.getInstance().report(MetricsReporter.Event.PermissionPushNotificationMissing);
                    foregroundServiceMissingNotified = true;
                }

                attributes.put("foregroundService", PermissionState.DENIED);
            }
            else
            {
                attributes.put("foregroundService", PermissionState.ALLOWED);
                policyNotifications.cancelSecondaryNotification();
                foregroundServiceMissingNotified = false;
            }
        }
        else
        {
            attributes.put("foregroundService", PermissionState.NOTREQUIRED);
        }

        if (permissions.isPhoneRequired())
        {
            if (!permissions.isPhoneGranted())
            {
                if (!policyNotifications.hasCallNotification() && allowPrompts)
                {
                    policyNotifications.showCallNotification();
                }
                if (!callMissingNotified)
                {
                    MetricsReporter.getInstance().report(MetricsReporter.Event.PermissionCallMissing);
                    callMissingNotified = true;
                }

                attributes.put("phone", PermissionState.DENIED);
            }
            else
            {
                attributes.put("phone", PermissionState.ALLOWED);
                policyNotifications.cancelCallNotification();
                callMissingNotified = false;
            }
        }
        else
        {
            attributes.put("phone", PermissionState.NOTREQUIRED);
        }

        // Sent once per run, after every check has added its key, so the receiver gets the whole
        // snapshot in one event.
        EventDispatcher.getInstance().send(EventChannel.EVENTS, attributes, TaskId.ANON);

        final PersistedValue currentStartTimeMs = new PersistedValue("currentStartTimeMs", 0L);
        final PersistedValue platformSpecificPushTokenAge = new PersistedValue("platformSpecificPushTokenAge", 0L);
        final PersistedValue platformSpecificPushTokenReceived = new PersistedValue("platformSpecificPushTokenReceived", 0L);
        final PersistedValue platformSpecificPushReceived = new PersistedValue("platformSpecificPushReceived", 0L);
        // Both ages are measured against server time; an unset start or push time of 0 makes the
        // age equal the full server time, which passes every threshold below.
        long howLongSinceMonitoring = SessionUtils.getServerTimeMillis() - currentStartTimeMs.getLong();
        long howLongSinceLastPush = SessionUtils.getServerTimeMillis() - platformSpecificPushReceived.getLong();

        // Only the first matching branch runs, so the order matters: 1 h (3,600,000 ms) and 8 days
        // (691,200,000 ms) exits the process; otherwise 24 h and 7 days restarts push; otherwise
        // token age over 7 days renews and receipt age over 6 h refreshes. Example: monitoring for
        // 2 days with the last push 9 days ago exits rather than restarts; monitoring for 30
        // minutes with the last push 10 days ago skips both and goes on to the token checks.
        if ((howLongSinceMonitoring > 60 * 60 * 1000L) && (howLongSinceLastPush > 8 * 24 * 60 * 60 * 1000L))
        {
            MetricsReporter.getInstance().report(MetricsReporter.Event.FirebaseLost);
            pushLogger.info(this, "push channel has been lost, initiating close of firebase and restart of app");
            // The exit is posted instead of run inline, so this run continues to the registration
            // and the wait below.
            CogApplication.post(() ->
                              {
                                  ExitHandlers.startExit();
                                  ExitHandlers.exit(0);
                              });
        }
        else if ((howLongSinceMonitoring > 24 * 60 * 60 * 1000L) && (howLongSinceLastPush > 7 * 24 * 60 * 60 * 1000L))
        {
            MetricsReporter.getInstance().report(MetricsReporter.Event.FirebaseRestart);
            pushLogger.info(this, "push channel has gone deaf, initiating restart");
            CogApplication.restartPushChannel();
        }
        else if ((SessionUtils.getServerTimeMillis() - platformSpecificPushTokenAge.getLong() > 7 * 24 * 60 * 60 * 1000L))
        {
            pushLogger.info(this, "maximum push token age exceeded (1 week), initiating change (delete token and renew)");
            CogApplication.renewPushToken();
        }
        else if ((SessionUtils.getServerTimeMillis() - platformSpecificPushTokenReceived.getLong()) > 6 * 60 * 60 * 1000L)
        {
            pushLogger.info(this, "push token has aged out (6 hours), initiating refresh");
            CogApplication.refreshPushToken();
        }

        logger.info(this, "requesting power on registration if it is overdue");
        final OptInNotifier optInNotifier = new OptInNotifier();
        // A false return means the request was not started, so the callback will not set a result;
        // the failure is set directly instead.
        if (!optInNotifier.notifyOptIn(true, new ResponseHolder()
        {
            @Override
            public void run()
            {
                // A missing status defaults to 0 and a missing response to null, so a callback
                // with neither value falls through to retry.
                int status = hasValue(STATUS_KEY) ? ((Integer)getValue(STATUS_KEY)) : 0;
                ServerResponse response = hasValue(RESPONSE_KEY) ? (ServerResponse)getValue(RESPONSE_KEY) : null;
                // Success needs a response whose retry count and status are both 200; with no such
                // response, a plain status of 200 still counts as success.
                if (response != null && (response.getRetryCount() == 200) && (response.getStatus() == 200))
                {
                    logger.info(this, "power on registration was sent and a successful response was received");
                    setPendingResult(Result.success());
                }
                else if (status == 200)
                {
                    logger.info(this, "power on registration was not sent at this time");
                    setPendingResult(Result.success());
                }
                else
                {
                    logger.info(this, "power on registration was sent and failed");
                    setPendingResult(Result.retry());
                }
            }
        }))
        {
            logger.info(this, "power on registration was not sent, OTA task is not running");
            pendingResult = Result.failure();
        }

        // Daily restarts are off unless enabled in the registry.
        final PersistedValue enableDailyRestarts = new PersistedValue("enableDailyRestarts", false);
        final PersistedValue dayOfYearStarted = new PersistedValue("dayOfYearStarted", 0);
        // Stored when first unset and again at each daily restart. Later runs compare the current
        // day against it.
        if (!dayOfYearStarted.isSet())
        {
            dayOfYearStarted.setInt(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)); // save running day
        }
        if (enableDailyRestarts.getBoolean())
        {
            long elapsedSinceStart = AppRunTracker.getInstance(getApplicationContext()).getElapsedSinceStart();
            // 8 × 3,600,000 ms = 8 hours of run time; from then on the default notification is
            // shown on each run.
            if (elapsedSinceStart >= 8 * 3600000L)
            {
                policyNotifications.showDefaultNotification();
            }
            // Restart needs at least 12 hours (43,200,000 ms) of run time, the driving state not
            // being YES, and a day of year different from the stored one.
            if (elapsedSinceStart >= 12 * 3600000L)
            {
                final PersistedValue drivingState = new PersistedValue("drivingState", SensorDefaults.DRIVING_STATE);
                final TriStateFlag flag = TriStateFlag.fromInt(drivingState.getInt());
                // Any state other than YES, including an unknown one, allows the restart.
                if (flag != TriStateFlag.YES)
                {
                    // Any change of day counts, including the turn of the year, e.g. stored 365
                    // and current 1.
                    if (dayOfYearStarted.getInt() != Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
                    {
                        final PersistedValue enableRestartNotifications = new PersistedValue("enableRestartNotifications", true);
                        if (enableRestartNotifications.getBoolean())
                        {
                            policyNotifications.showDateNotification();
                        }

                        // The restart day is stored, so the next restart waits for another day.
                        dayOfYearStarted.setInt(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
                        // The restart day is committed before the exit, so the next process sees
                        // it.
                        ExitHandlers.startExit();
                        ExitHandlers.exit(0);
                    }
                }
            }
        }

        // wait until the registration callback or the failure path has set the result
        while (pendingResult == null)
        {
            // SessionUtils.isReady(500) is called on each pass until pendingResult is set.
            SessionUtils.isReady(500);
        }
        return pendingResult;
    }

    /**
     * Used by the anonymous callback, which cannot assign the field of this worker directly.
     */
    private void setPendingResult(final Result result)
    {
        pendingResult = result;
    }
}
