/*
 * Hosts the main screen: a ViewPager with a home page, an about page and an optional preferences
 * page, plus an admin page that can be inserted in front of them. Launch intents and local
 * broadcasts all pass through handleIntent, which drives the home page, permission fixes, alert
 * and countdown dialogs, and finishing or restarting the screen. onMAMCreate starts the core
 * library, builds the pager, watches persisted flags and registers the receiver. If Play Services
 * is updating, it returns before the pager and permission manager exist, so later callbacks
 * null-check them. The static resumed flag gates deferred prompts and the guardian relaunch loops.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import app.entry.ListEntry;

import app.store.Readiness;
import app.store.TaskState;
import app.store.Transaction;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import acorn.core.SdkConfig;
import acorn.core.SessionUtils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.ActionBar;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import app.defect.AppLogger;
import app.location.AppPromptDialogs;
import app.location.LocationStateListener;
import app.policy.curtain.CurtainLauncher;
import app.http2.ProvisioningConfig;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.task.EventDispatcher;
import app.task.TaskId;
import app.util.ExitHandlers;
import app.refresh.RefreshViewModel;

import ble.beacon.StateQuery;

import activity.moving.ExitDetectorFactory;
import activity.moving.PlayServicesCheck;

import com.drarotec.pc.view.AcoDiagnosticActivity;
import com.drarotec.policy.application.AgsService;
import com.drarotec.policy.application.CogAppStartReceiver;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.application.CogPeriodicSystemCheckWorker;
import com.drarotec.policy.application.PolicyNotificationManager;
import com.drarotec.policy.application.ServiceLauncher;
import com.drarotec.policy.permissions.CogDeviceAdmin;
import com.drarotec.policy.permissions.PermissionManager;
import com.drarotec.policy.update.AppUpdateManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import app.compat.AppHibernationChecker;
import androidx.core.content.ContextCompat;
import app.compat.SettingsIntents;

import app.identity.IdProvider;

import config.Constants;

import java.util.List;
import java.util.concurrent.ExecutionException;

import app.browser.BrowserLauncher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import platform.OsVersionHelper;

import com.google.common.util.concurrent.ListenableFuture;

@SuppressWarnings({"SameReturnValue"})
// Class for the main screen and the admin screen, and switches between them.
public class CogMainActivity extends MAMAppCompatActivity implements LifecycleOwner, androidx.lifecycle.ViewModelStoreOwner,
    AgsHomeScreenFragment.HomeScreenListener,
    AgsAdminScreenFragment.AdminScreenListener, LocationStateListener
{
    private final static String TAG = "COGO";

    // Built while the activity is constructed, so it posts to the main thread. Pref listeners, the
    // SOS toasts and tone-generator release all go through it.
    private final Handler mainHandler = new Handler();

    // True only while AgsAdminScreenFragment sits at pager index 0. It guards onAdminEnabled and
    // onAdminDisabled against adding or removing the page twice.
    private boolean adminPageShown;
    // Chooses which of the admin-mode and service-mode menu items shows while the admin page is
    // present. True shows admin mode and false shows service mode.
    private boolean adminMenuFlag = true;
    // Set when prompts become ready while the activity is not resumed; onMAMResume then shows
    // them.
    private boolean pendingStartup = false;
    // The most recent countdown dialog from TIMED_USER. CANCEL_TIMED_USER dismisses it, and a
    // dialog clears it on dismiss or finish only if the field still points to that same dialog.
    private AlertDialog activeDialog;
    private FragmentTabAdapter pagerAdapter;
    private PermissionManager permissionsManager;
    // Both this field and adminComponent are filled lazily by requestDeviceAdmin;
    // onMAMActivityResult reads adminComponent again for request code 0.
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private AppLogger eventLog;

    // Persisted provisioning state, created on first use.
    private PersistedValue provisionedPref;

    // Static, so it is shared by every instance and readable from background runnables and other
    // classes. onMAMResume sets it only once the permission manager exists, and onMAMPause clears
    // it.
    private static boolean resumed;
    // Controls whether the diagnostics menu item is shown.
    private PersistedValue mdiePref;
    // Drives the SOS button's visibility, both at create time and through its listener.
    private PersistedValue mainFabPref;
    // When true, the preferences page exists at index 2 and the settings menu item is visible.
    private PersistedValue pushSetupPref;
    // This field and the six that follow hold the last reported location; SendReportTask reads
    // them through the package accessors at the end of this class.
    private PersistedValue gpsElapsedPref;
    private PersistedValue latitudePref;
    private PersistedValue longitudePref;
    private PersistedValue altitudePref;
    private PersistedValue horzAccuracyPref;
    private PersistedValue speedPref;
    private PersistedValue bearingPref;
    // Only used by the geofencing permission callback.
    private StateQuery dataSender;
    private AcornManager appState;

    // Stays null when Play Services is updating at create time, and is set to null again in
    // onMAMDestroy.
    private ViewPager viewPager;

    /*
        Handles the local broadcasts registered in onMAMCreate.
     */
    private final BroadcastReceiver actionReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            // Local broadcasts sent with sendBroadcast arrive on the main looper, so handleIntent
            // runs on the UI thread here.
            eventLog.info(this, "handling broadcast intent: " + intent.getAction());
            handleIntent(intent);
        }
    };

    private Spanned formatHtml(String text) {
        return parseHtml(text);
    }

    private Spanned parseHtml(String text) {
        Spanned formatted;
        formatted = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        return formatted;
    }

    // One dispatcher for the create intent, new intents and every local broadcast. Actions that
    // load a page act only when the adapter's primary fragment is the home fragment; otherwise
    // they are dropped without notice. For example, a MAIN_PAGE arriving while the about page is
    // primary does nothing. A null intent or a null action returns at once.
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        AgsHomeScreenFragment homeFragment = null;
        if (pagerAdapter != null && pagerAdapter.getPrimaryFragment() instanceof AgsHomeScreenFragment) {
            homeFragment = (AgsHomeScreenFragment) pagerAdapter.getPrimaryFragment();
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case "com.aegismobility.action.MAIN_PAGE" :
                if (homeFragment != null) {
                  homeFragment.loadAppPage();
                }

                break;

            case "com.cogosense.action.PERMISSION_LOCATION_ACTION" :
                eventLog.warn(this, "driver attempt to resolve location permission");

                // When the storage metadata reports closed, the location notification is
                // cancelled, and reset runs first if it is not available. If the metadata is not
                // closed, nothing happens beyond the log line.
                Readiness ready = LibraryLoader.getLibrary().getStorage().getMetadata();
                if (ready.isClosed()) {
                    PolicyNotificationManager notifications = new PolicyNotificationManager(this);
                    boolean status = ready.isAvailable();

                    if (!ready.isEnabled()) {
                        eventLog.info(this, "waiting for permissions manager to pick up missing location permissions");
                    }

                    if (!status) {
                        ready.reset();
                    }

                    notifications.cancelLocationNotification();
                }

                break;

            case "com.cogosense.action.PERMISSION_BLUETOOTH_ACTION" :
                eventLog.warn(this, "driver attempt to resolve Bluetooth permission");

                // Same pattern as the location branch, using the storage writer. If it is
                // read-only, commit runs unless it is rolled back, and then the Bluetooth
                // notification is cancelled.
                Transaction transaction = LibraryLoader.getLibrary().getStorage().getWriter();
                if (transaction.isReadOnly()) {
                    PolicyNotificationManager notifications = new PolicyNotificationManager(this);
                    boolean status = transaction.isRolledBack();

                    if (!transaction.isActive()) {
                        eventLog.info(this, "waiting for permissions manager to pick up missing Bluetooth permissions");
                    }

                    if (!status) {
                        transaction.commit();
                    }

                    notifications.cancelBluetoothNotification();
                }

                break;

            case "com.cogosense.action.PERMISSION_PHYSICAL_ACTIVITY_ACTION" :
                eventLog.warn(this, "driver attempt to resolve physical activity permission");

                // Unlike the two branches above, nothing is reset or committed here; a ready
                // reader only leads to the notification being cancelled.
                TaskState activity = LibraryLoader.getLibrary().getStorage().getReader();
                if (activity.isReady()) {
                    PolicyNotificationManager notifications = new PolicyNotificationManager(this);

                    if (!activity.isBusy()) {
                        eventLog.info(this, "waiting for permissions manager to pick up missing physical activity permissions");
                    }

                    notifications.cancelPhysicalActivityNotification();
                }

                break;

            case "com.cogosense.action.PERMISSION_APP_HIBERNATION_DISABLE_ACTION":
                eventLog.warn(this, "driver attempt to resolve app hibernation disable permission");

                // The status arrives asynchronously. The listener runs only after the future
                // completes, so get does not block, and it runs on the main executor, so the
                // settings screen is started from the UI thread.
                ListenableFuture<Integer> future =
                    AppHibernationChecker.getRestrictionsStatus(this);
                future.addListener(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Integer status = future.get();

                            // Status 0 is only logged as an error. 3, 4 or 5 open the restrictions
                            // settings screen, and any other value does nothing.
                            if (status == 0) {
                                eventLog.error(this, "unused app restrictions has failed with an ERROR code");
                            } else if (status == 3 || status == 4 || status == 5) {
                                Intent settings = SettingsIntents.createManageRestrictionsIntent(CogMainActivity.this, SessionUtils.getLocaleCode());
                                // Request code 3 has no case in onMAMActivityResult, so that
                                // result reaches only the permission manager, and only when
                                // provisioned.
                                ActivityCompat.startActivityForResult(CogMainActivity.this, settings, 3, null);
                            }
                        } catch (ExecutionException e) {
                            eventLog.error(this, "unable to retrieve app restrictions status: ", e);
                        } catch (InterruptedException e) {
                            /* do nothing */
                        }
                    }
                }, ContextCompat.getMainExecutor(this));

                break;
            // This action and the draw-overlay, notification, device-administrator and phone
            // actions below are only logged; no screen is opened for them here.
            case "com.cogosense.action.PERMISSION_BATTERY_OPTIMIZATION_OFF_ENABLE_ACTION" :
                eventLog.warn(this, "driver attempt to resolve battery optimization off permission");

                break;
            case "com.cogosense.action.PERMISSION_EXACT_ALARM_ENABLE_ACTION" :
                // The exact-alarm request screen exists only from Android 12 (API 31); on older
                // versions this action does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    eventLog.warn(this, "driver attempt to resolve exact alarms permission");

                    Intent request = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + SessionUtils.getLocaleCode()));
                    startActivity(request);
                }

                break;
            case "com.cogosense.action.PERMISSION_DRAW_OVERLAY_ENABLE_ACTION" :
                eventLog.warn(this, "driver attempt to resolve draw overlay permission");

                break;
            case "com.cogosense.action.PERMISSION_NOTIFICATION_ENABLE_ACTION" :
                eventLog.warn(this, "driver attempt to resolve push notification permission");

                break;
            case "com.cogosense.action.PERMISSION_MDM_ENABLE_ACTION" :
                eventLog.warn(this, "driver attempt to resolve device administrator permission");

                break;
            case "com.cogosense.action.PERMISSION_CALL_ENABLE_ACTION" :
                eventLog.warn(this, "driver attempt to resolve phone permission");

                break;

            case "com.aegismobility.action.APP_URL" :
                // Both the URI extra and the home fragment are needed. The topic extra may be null
                // and is passed through unchanged.
                Uri uri = intent.getParcelableExtra("onboardUrl");
                String topic = intent.getStringExtra("appUrlTopic");

                if ((homeFragment != null) && (uri != null)) {
                    homeFragment.handleUri(uri, topic);
                }

                break;
            case Intent.ACTION_VIEW :
                // A view intent is handled with the fixed topic "launch". RESTART_ONBOARDING
                // relaunches with this action and no data, so that relaunch loads nothing through
                // this branch.
                Uri file = intent.getData();

                if ((homeFragment != null) && (file != null)) {
                    homeFragment.handleUri(file, "launch");
                }

                break;

            case "com.cogosense.action.START_PUSH_ACTIVATION" :
                // Activation is prepared even when the home fragment is not primary; only the
                // request to it is skipped.
                BrowserLauncher.prepareActivation();
                if (homeFragment != null) {
                    homeFragment.requestActivation();
                }
                break;

            case "com.aegismobility.action.ERROR_PAGE" :
                if (homeFragment != null) {
                    homeFragment.loadServerErrorPage();
                }

                break;

            case "com.aegismobility.action.COVER_PAGE" :
                if (homeFragment != null) {
                    homeFragment.loadCoverPage(false);
                }

                break;

            case "com.aegismobility.action.ONBOARD" :
                if (homeFragment != null) {
                    homeFragment.loadActivationPage();
                }

                break;

            case "com.aegismobility.action.BAD_CREDIT_PAGE" :
                if (homeFragment != null) {
                  homeFragment.loadBadCreditPage();
                }

                break;

            case "com.aegismobility.action.REQUIRE_ACTIVATION_PAGE" :
              if (homeFragment != null) {
                homeFragment.loadRequireActivationPage();
              }

              break;

            case "com.cogosense.action.ACTIVATE_APP_WITH_HASH" : {
              // The braces scope hash to this case. A missing extra passes null to activateClient.
              String hash = intent.getStringExtra("com.cogosense.extra.S_TOKEN");

              if (homeFragment != null) {
                homeFragment.activateClient(hash);
              }

              break;
            }

            case "com.aegismobility.action.ALERT_USER":
                String alertTitle = intent.getStringExtra("title");
                String alertMessage = intent.getStringExtra("message");
                String alertService = intent.getStringExtra("service");
                boolean alertSettings = intent.getBooleanExtra("showSettings", false);

                // A plain alert: OK just dismisses it. The neutral button is added only when the
                // showSettings extra is true.
                AlertDialog.Builder builder = new MAMAlertDialogBuilder(this);
                builder.setTitle(alertTitle)
                        .setMessage(alertMessage)
                        .setPositiveButton(getString(R.string.ok), null);
                if (alertSettings) {
                    final String settingsString = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                    final Intent onClickSettings;

                    // Comparing in this order avoids calling equals on a null service extra. Any
                    // value other than "bluetooth" opens the app details settings.
                    if ((alertService != null) && alertService.equals("bluetooth")) {
                        onClickSettings = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    } else {
                        onClickSettings = new Intent(settingsString);
                    }

                    builder.setNeutralButton(getString(R.string.permissions), (dialog, which) -> {
                        startActivity(onClickSettings);
                        dialog.dismiss();
                    });
                }

                AlertDialog alert = builder.create();
                alert.show();

                break;

            case "com.aegismobility.action.TIMED_USER":
                // LocalBroadcastManager matches receivers by action alone, so this component check
                // is what limits the countdown to intents aimed at this activity. An intent with
                // no component is ignored.
                ComponentName target = intent.getComponent();
                if (target == null || !target.getClassName().equals(CogMainActivity.class.getName())) {
                    return;
                }

                String message = intent.getStringExtra("message");
                // The delay is in milliseconds and defaults to 0. With 0, CountDownTimer.start
                // calls onFinish at once, so the dialog closes immediately and follows the
                // completed path. fullfilmentId uses -1 to mean none.
                int duration = intent.getIntExtra("delay", 0);
                String requestId = intent.getStringExtra("taskName");
                int fullfilmentId = intent.getIntExtra("fullfilmentId", -1);

                /*
                    Countdown dialog that beeps at full volume on every tick until it is dismissed
                    or runs out.
                 */
                final AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                // Captured once when the dialog is built, and restored by the dismiss listener
                // however the dialog closes.
                final int prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

                // A one-element holder, because the timer is built before the dialog exists and
                // its callbacks can only capture effectively final variables; it is filled right
                // after show.
                final AlertDialog[] ownDialog = new AlertDialog[1];
                final CountDownTimer timer = new CountDownTimer(duration, 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The value is used both as the stream volume index and as the
                        // ToneGenerator volume, which takes 0 to 100.
                        final int MAX_VOLUM = 100;
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, MAX_VOLUM, 0);
                        // Each tick makes a new generator and releases it 150 ms later, matching
                        // the 150 ms tone, so every tick frees its own.
                        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, MAX_VOLUM);
                        toneG.startTone(44, 150);
                        mainHandler.postDelayed(toneG::release, 150);
                        if (ownDialog[0] != null) {
                            TextView counter = (TextView)ownDialog[0].findViewById(R.id.text_countdown);
                            counter.setText(String.valueOf(millisUntilFinished / 1000L));
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Returns when the activity is gone, so a late finish touches no dead
                        // window. Only this timer's own dialog is closed, never a later one.
                        final AlertDialog dialog = ownDialog[0];

                        if (isDestroyed() || dialog == null) {
                            return;
                        }

                        TextView counter = (TextView)dialog.findViewById(R.id.text_countdown);
                        counter.setText(String.valueOf(0));

                        // Cleared before dismiss so a CANCEL_TIMED_USER sees no running countdown.
                        if (activeDialog == dialog) {
                            activeDialog = null;
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                };

                final AlertDialog.Builder builder2 = new MAMAlertDialogBuilder(this);
                builder2.setView(LayoutInflater.from(this).inflate(R.layout.dialog_timed_user_activity, null));

                // The empty listener still closes the dialog, because AlertDialog buttons dismiss
                // after their click. That runs the dismiss listener with a non-zero counter, which
                // means the cancel path.
                builder2.setPositiveButton(R.string.cancel, (dialog, which) -> {
                });

                // On dismiss process, whether by timeout or the dialog button...
                builder2.setOnDismissListener((dialogInterface) -> {
                    // Cancelling stops further ticks, so no beep sounds after the user closes the
                    // dialog early.
                    timer.cancel();
                    if (activeDialog == dialogInterface) {
                        activeDialog = null;
                    }

                    // Reset the audio to the previous volume whenever the countdown dialog is dismissed.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);

                    TextView counter = (TextView)((AlertDialog)dialogInterface).findViewById(R.id.text_countdown);
                    // The counter text is the only record of how the dialog closed. When it shows
                    // 0, as onFinish leaves it, the task is completed; otherwise it was cut short
                    // and is cancelled.
                    if (counter.getText().equals(String.valueOf(0))) {
                        // A task name takes precedence over a fulfilment id. With neither, the
                        // dismissal is not reported anywhere.
                        if (requestId != null) {
                            TaskId task = TaskId.lookup(requestId);
                            EventDispatcher.getInstance().send(task, new AgsService.CurtainTaskTwo(), TaskId.ANON);
                        } else if (fullfilmentId != -1) {
                            AgsService.getInstance().completeTimedTask(fullfilmentId);
                        }
                    } else {
                        if (requestId != null) {
                            TaskId task = TaskId.lookup(requestId);
                            EventDispatcher.getInstance().send(task, new AgsService.CurtainTaskOne(), TaskId.ANON);
                        } else if (fullfilmentId != -1) {
                            AgsService.getInstance().cancelTimedTask(fullfilmentId);
                        }
                    }
                });

                // Consuming the back key's release stops the dialog from cancelling itself. Only
                // the button, a CANCEL_TIMED_USER or the timer can close it.
                builder2.setOnKeyListener((dialogInterface, key, event) -> key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);

                // A second TIMED_USER replaces this field while the earlier dialog stays up with
                // its own timer and holder. Only the newest dialog can then be cancelled by
                // broadcast.
                activeDialog = builder2.show();
                ownDialog[0] = activeDialog;
                activeDialog.setCanceledOnTouchOutside(false);

                TextView reason = (TextView)activeDialog.findViewById(R.id.text_reason);
                TextView reasonLabel = (TextView)activeDialog.findViewById(R.id.text_message);
                TextView counter = (TextView)activeDialog.findViewById(R.id.text_countdown);
                reason.setText(R.string.alert_timed_activity);
                reasonLabel.setText(message);
                // Integer division gives the starting display, for example a 7500 ms delay shows
                // 7.
                counter.setText(String.valueOf(duration / 1000));
                // Started last, so ownDialog is already set when the first tick or an immediate
                // finish reads it.
                timer.start();

                break;

            case "com.aegismobility.action.CANCEL_TIMED_USER":
                ComponentName cancelTarget = intent.getComponent();
                if (cancelTarget == null || !cancelTarget.getClassName().equals(CogMainActivity.class.getName())) {
                  return;
                }

                // The field is cleared before dismissing, so the dismiss listener's identity check
                // finds nothing to clear. The dialog then follows the cancel path unless its
                // counter already shows 0.
                Dialog reasonDialog = activeDialog;
                activeDialog = null;

                if (reasonDialog != null) {
                  reasonDialog.dismiss();
                }

                break;

            case "com.aegismobility.action.DEVADMIN" :
                requestDeviceAdmin();

                break;
            case "com.aegismobility.action.REQUEST_PERMISSION":
                requestPermissions();

                break;
            // finish closes only this activity, while the next action also removes the task from
            // recents.
            case "com.cogosense.action.FINISH_MAIN_ACTIVITY":
                finish();

                break;
            case "com.cogosense.action.FINISH_MAIN_ACTIVITY_AND_TASK":
                finishAndRemoveTask();

                break;
            case "com.cogosense.action.RESTART_ONBOARDING":
                // finishAffinity closes this activity and the ones below it in the task, and a new
                // instance is then started with a view action and no data.
                finishAffinity();
                Intent restart = new Intent(getApplicationContext(), CogMainActivity.class).setAction(Intent.ACTION_VIEW);
                startActivity(restart);

                break;

            case "com.aegismobility.action.APP_RELOAD" :
                if (homeFragment != null) {
                    homeFragment.loadAppPage();
                }

                break;
        }
    }

    // Reads the static flag, so it reflects the last resume or pause of any instance.
    public static boolean isActivityResumed() {
        return resumed;
    }

    // The persisted value is created on the first call only and read on every call; a stored 0
    // means not provisioned.
    private boolean isProvisioned() {
        if (provisionedPref == null) {
            provisionedPref = new PersistedValue("provisionedState", 0);
        }

        return provisionedPref.isNonZero();
    }

    // Does nothing before provisioning. Once an admin is active, no request is made; otherwise the
    // add-admin screen is started with request code 0. Any exception is only printed.
    private void requestDeviceAdmin() {
        if (isProvisioned()) {
            try {
                if (devicePolicyManager == null) {
                    devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                    adminComponent = new ComponentName(this, CogDeviceAdmin.class);
                }

                if (!devicePolicyManager.isAdminActive(adminComponent)) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Click Activate to allow the Northwind Roadwise app to function on this device.");
                    startActivityForResult(intent, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
        Once permissions are done and the service is running, shows the prompt dialogs, or
        defers them until the activity is resumed.
     */
    private void onPermissionsGranted(boolean enabled) {
        if (!enabled) {
            return;
        }

        // Without a running service, nothing is deferred either, so the prompts wait for a later
        // enabled callback.
        if (!ServiceLauncher.isServiceRunning(this, AgsService.class)) {
            return;
        }

        CogApplication.runInBackground(() -> {
            if (isActivityResumed()) {
                // We have everything we need so we start up the dialogs
                AppPromptDialogs.showPrompts(CogMainActivity.this);

            } else {
                pendingStartup = true;
            }
        });
    }

    private void requestPermissions() {
        permissionsManager.requestPermissions();
    }

    private void restartActivityRecognizer() {
        // Sent as a local broadcast; this class does not receive this action itself.
        Intent intent = new Intent("com.aegismobility.action.RESTART_ACTIVITY_RECOGNIZER");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onReloadRequested() {
        // The admin page is dropped first so the home fragment is back at index 0 when the
        // APP_RELOAD broadcast returns through handleIntent.
        if (adminPageShown) {
            onAdminDisabled();
        }

        Intent intent = new Intent();
        intent.setAction("com.aegismobility.action.APP_RELOAD");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // These methods add or remove the admin page at the first position of the pager.
    @Override
    public void onAdminDisabled() {
        if (!adminPageShown) {
            return;
        }

        // Remove the admin page from the first view.
        adminPageShown = false;
        // Index 0 is always the admin page while adminPageShown is true, because onAdminEnabled
        // inserts it there.
        pagerAdapter.removeFragment(0);
    }

    @Override
    public void onAdminEnabled() {
        if (adminPageShown) {
            return;
        }

        // Add the admin page to the view.
        adminPageShown = true;
        // Inserting at 0 shifts the home, about and preferences pages one index up.
        pagerAdapter.addFragment(0, AgsAdminScreenFragment.newInstance());
    }

    @Override
    public void onFragmentReady() {
    }

    @Override
    public void onReady() {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        Log.d(TAG, "permissions done");
        // The enabled state goes straight to onPermissionsGranted, which also needs the service
        // running before it shows anything.
        onPermissionsGranted(enabled);
    }

    @Override
    public Lifecycle getLifecycle() {
        return super.getLifecycle();
    }

    @CallSuper
    @Override
    public void onBackPressed() {
        // A Submittable primary fragment gets the first chance; if submit returns true, the press
        // is consumed.
        if (pagerAdapter != null) {
            Fragment activeFragment = pagerAdapter.getPrimaryFragment();
            if ((activeFragment instanceof Submittable) && ((Submittable)activeFragment).submit()) {
                return;
            }
        }

        // From any page but the first, back returns to page 0. From page 0, or with no pager, the
        // task is moved to the back before the default handling runs.
        if (viewPager != null && viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
            return;
        } else {
            moveTaskToBack(true);
        }

        super.onBackPressed();
    }

    @CallSuper
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A fragment implementing KeyPressListener can consume any key press before the activity
        // sees it.
        if (pagerAdapter != null) {
            Fragment activeFragment = pagerAdapter.getPrimaryFragment();
            if ((activeFragment instanceof KeyPressListener) && ((KeyPressListener)activeFragment).onKeyEvent(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Paging by key works only after provisioning and once the pager exists.
        if (isProvisioned() && pagerAdapter != null && viewPager != null) {
            int pages = pagerAdapter.getCount();
            int selected = viewPager.getCurrentItem();
            Fragment activeFragment = pagerAdapter.getPrimaryFragment();
            // Left and right keys page through the screens.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Left and right are consumed even at the ends. For example, with 3 pages on page
                // 2, right returns true without moving.
                if (selected > 0) {
                    viewPager.setCurrentItem(selected - 1);
                }

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (selected < pages - 1) {
                    viewPager.setCurrentItem(selected + 1);
                }

                return true;
            } else if ((activeFragment instanceof KeyPressListener) && ((KeyPressListener)activeFragment).onKeyEvent(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMAMActivityResult(requestCode, resultCode, data);

        // Every result goes to the permission manager once provisioned, including codes this
        // switch ignores.
        if (isProvisioned()) {
            permissionsManager.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            // Request code 0 comes from requestDeviceAdmin.
            case 0:
                if (resultCode != RESULT_OK) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Click Activate to allow the Northwind " + SessionUtils.getDeviceName() + " app to function on this device.");
                }

                break;

            case 1:
                // An OK result for code 1 restarts activity recognition.
                if (resultCode == RESULT_OK) {
                    restartActivityRecognizer();
                }

                break;

            case 2:
                // Code 2 is the update flow started in onMAMResume.
                AppUpdateManager.getInstance().handleActivityResult(resultCode);
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        Log.d(TAG, "activity created");
        // The core library is started and initialised before super.onMAMCreate.
        appState = CogApplication.startMinimalAcorn(this.getApplication());
        CogApplication.initAcorn(getApplicationContext());

        SharedPreferences appInfo = this.getSharedPreferences("Acorn", MODE_PRIVATE);
        // The "MARE" flag in the "Acorn" preferences file either schedules the repeating alarm,
        // periodic check and update check, or cancels the alarm and the periodic work.
        if (appInfo.getBoolean("MARE", false)) {
            CogAppStartReceiver.startRepeatingAlarm(this);
            CogPeriodicSystemCheckWorker.scheduleRefreshWork(this);
            AppUpdateManager.getInstance().scheduleUpdateCheck();
        } else {
            CogAppStartReceiver.cancelRepeatingAlarm(this);
            CogPeriodicSystemCheckWorker.cancelRefreshWork(this);
        }

        super.onMAMCreate(savedInstanceState);

        eventLog = new AppLogger(Constants.SCREEN_LOG_TAG);
        // Each persisted value is created with its default. bearingPref defaults to -1, while the
        // other location values default to 0.
        mdiePref = new PersistedValue("MDIE", SdkConfig.mdbeEnabled);
        mainFabPref = new PersistedValue("MSOSE", false);
        pushSetupPref = new PersistedValue("PSUS", true);
        gpsElapsedPref = new PersistedValue("reportGpsElapsedTime", 0L);
        latitudePref = new PersistedValue("reportLatitude", 0);
        longitudePref = new PersistedValue("reportLongitude", 0);
        altitudePref = new PersistedValue("reportAltitude", 0);
        horzAccuracyPref = new PersistedValue("reportHorzAccuracy", 0);
        speedPref = new PersistedValue("reportSpeed", 0);
        bearingPref = new PersistedValue("reportBearing", -1);
        dataSender = new StateQuery(TaskId.ANON);

        setContentView(R.layout.activity_main);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // The SOS button starts visible or hidden from its flag, and the listener below keeps it
        // in step.
        FloatingActionButton fab = findViewById(R.id.fab_sos);
        if (mainFabPref.getBoolean()) {
            fab.show();
        } else {
            fab.hide();
        }

        // Returning here leaves pagerAdapter, viewPager and permissionsManager null and the
        // receiver unregistered. Later callbacks null-check these fields for that reason, and
        // onMAMDestroy skips most of its cleanup.
        switch (PlayServicesCheck.checkAvailability(this)) {
            case Updating: {
                eventLog.info(this, "Google Play Services need updating on this device - deferring start until update has completed");
                return;
            }

            default: {
                break;
            }
        }

        // Page order is home at 0, about at 1 and preferences at 2. The preferences page is
        // wrapped in a container and added only while pushSetupPref is true.
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(0, AgsHomeScreenFragment.newInstance());
        pagerAdapter.addFragment(1, AboutFragment.newInstance());
        if (pushSetupPref.getBoolean()) {
            pagerAdapter.addFragment(2, ContainerFragment.withFragment(PreferenceFragment.newInstance()));
        }

        viewPager = findViewById(R.id.container);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
        }

        // Built once here, and the same id is reused for every SOS press.
        final IdProvider idProvider = new IdProvider(appState.getComponentName());
        final CogMainActivity activity = this;

        // Each press asks for an SOS location and hands AgsService a new SendReportTask bound to
        // this activity, with the SOS message and this class as the target.
        fab.setOnClickListener(view -> {
            appState.ensureSosLocation();

            AgsService.getInstance().showTimedUserActivity(getString(R.string.sos_message),
                    idProvider.getId(), CogMainActivity.class,
                    new SendReportTask(activity));
        });

        mainFabPref.addListener(new RegistryListener() {
            @Override
            public void onNotify() {
                // The value is read when notified, and the view change is posted to the main
                // thread.
                final boolean state = getValue().getBoolValue();
                mainHandler.post(() -> {
                    if (state) {
                        fab.show();
                    } else {
                        fab.hide();
                    }
                });
            }
        });

        pushSetupPref.addListener(new RegistryListener() {
            @Override
            public void onNotify() {
                final boolean state = getValue().getBoolValue();
                // The adapter is captured at notification time. When the pager was never built or
                // has been destroyed, the change is ignored.
                final FragmentTabAdapter adapter = pagerAdapter;
                if (adapter != null) {
                    mainHandler.post(() -> {
                        if (state) {
                            adapter.addFragment(2, ContainerFragment.withFragment(PreferenceFragment.newInstance()));
                        } else {
                            adapter.removeFragment(2);
                        }
                    });
                }
            }
        });

        // The manager is told the current provisioning state; the curtain callback below can later
        // set it to true.
        permissionsManager = new PermissionManager(this);
        permissionsManager.setProvisioned(isProvisioned());

        // Only the actions listed here reach handleIntent by broadcast; other actions arrive only
        // as launch or new intents.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aegismobility.action.REQUEST_PERMISSION");
        filter.addAction("com.cogosense.action.RESTART_ONBOARDING");
        filter.addAction("com.cogosense.action.FINISH_MAIN_ACTIVITY");
        filter.addAction("com.cogosense.action.FINISH_MAIN_ACTIVITY_AND_TASK");

        filter.addAction("com.aegismobility.action.DEVADMIN");
        filter.addAction("com.aegismobility.action.ALERT_USER");
        filter.addAction("com.aegismobility.action.TIMED_USER");
        filter.addAction("com.aegismobility.action.CANCEL_TIMED_USER");

        filter.addAction(Intent.ACTION_VIEW);

        filter.addAction("com.aegismobility.action.ONBOARD");
        filter.addAction("com.aegismobility.action.REQUIRE_ACTIVATION_PAGE");
        filter.addAction("com.aegismobility.action.MAIN_PAGE");
        filter.addAction("com.aegismobility.action.COVER_PAGE");
        filter.addAction("com.aegismobility.action.BAD_CREDIT_PAGE");

        filter.addAction("com.aegismobility.action.ERROR_PAGE");

        filter.addAction("com.aegismobility.action.APP_UPDATE");
        filter.addAction("com.aegismobility.action.APP_RELOAD");
        filter.addAction("com.aegismobility.action.APP_URL");
        filter.addAction("com.cogosense.action.ACTIVATE_APP_WITH_HASH");
        filter.addAction("com.cogosense.action.START_PUSH_ACTIVATION");

        filter.addAction("com.cogosense.action.PERMISSION_BLUETOOTH_ACTION");
        filter.addAction("com.cogosense.action.PERMISSION_LOCATION_ACTION");
        filter.addAction("com.cogosense.action.PERMISSION_PHYSICAL_ACTIVITY_ACTION");
        filter.addAction("com.cogosense.action.PERMISSION_APP_HIBERNATION_DISABLE_ACTION");
        filter.addAction("com.cogosense.action.PERMISSION_EXACT_ALARM_ENABLE_ACTION");
        filter.addAction("com.cogosense.action.PERMISSION_DRAW_OVERLAY_ENABLE_ACTION");
        filter.addAction("com.cogosense.action.PERMISSION_BATTERY_OPTIMIZATION_OFF_ENABLE_ACTION");
        filter.addAction("com.cogosense.action.PERMISSION_NOTIFICATION_ENABLE_ACTION");
        filter.addAction("com.cogosense.action.PERMISSION_MDM_ENABLE_ACTION");
        filter.addAction("com.cogosense.action.PERMISSION_CALL_ENABLE_ACTION");

        // Unregistered in onMAMDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);

        Intent intent = getIntent();
        // The launch intent is handled after the pager and receiver are set up, so page actions
        // can find the home fragment.
        eventLog.info(this, "handling create intent: " + intent.getAction());
        handleIntent(intent);


        RefreshViewModel refreshViewModel = new ViewModelProvider(this,
                new ViewModelProvider.NewInstanceFactory()).get(RefreshViewModel.class);

        refreshViewModel.getRefreshData().observe(this, result -> {
            if (result != null && !result.isEmpty()) {
                ListEntry itemResult = result.get(0);

            }
        });

        // Before provisioning, the curtain is shown once the browser is ready, either right away
        // or after setup. Its completion marks the permission manager provisioned.
        if (!isProvisioned()) {
            if (BrowserLauncher.isReady(this)) {
                BrowserLauncher.runWhenReady(this, () -> CurtainLauncher.show(activity, () -> permissionsManager.setProvisioned(true), false));
            } else {
                BrowserLauncher.runAfterSetup(this, () -> CurtainLauncher.show(activity, () -> permissionsManager.setProvisioned(true), false));
            }
        }
    }

    @Override
    public void onMAMDestroy() {
        // A null manager means create returned early, so there are no listeners, pager or click
        // listener to release.
        if (permissionsManager != null) {
            if (permissionsManager.isRequesting()) {
                permissionsManager.cancelRequest();
            }

            permissionsManager.release();
            permissionsManager = null;

            // Removing these listeners keeps later flag changes from touching this destroyed
            // activity's views.
            mainFabPref.removeListeners();
            pushSetupPref.removeListeners();

            if (pagerAdapter != null) {
                pagerAdapter.clearFragments();
                pagerAdapter = null;
            }

            if (viewPager != null) {
                // An empty adapter replaces the old one so the pager keeps no reference to the
                // cleared fragments.
                viewPager.setAdapter(new FragmentTabAdapter(null));
            }
            viewPager = null;

            FloatingActionButton fab = findViewById(R.id.fab_sos);
            // Dropping the click listener releases the lambda that captures this activity.
            fab.setOnClickListener(null);
        }

        // This stops any relaunch or task-polling loop that onMAMUserLeaveHint started.
        leaveHandler.removeCallbacksAndMessages(null);
        taskHandler.removeCallbacksAndMessages(null);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        super.onMAMDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        // New intents use the same dispatcher as broadcasts, which covers relaunches with
        // CLEAR_TOP and SINGLE_TOP.
        handleIntent(intent);
    }

    @CallSuper
    @Override
    public void onMAMPause() {
        // Cleared first, so background prompt checks and relaunch loops see that the activity is
        // not in front.
        resumed = false;

        ExitDetectorFactory.getExitDetector(getApplicationContext()).initialize();
        AppPromptDialogs.dismissDialog();

        super.onMAMPause();
    }

    @CallSuper
    @Override
    public void onMAMPostResume() {
        super.onMAMPostResume();
    }

    @Override
    @CallSuper
    @SuppressLint("RestrictedApi")
    public boolean onMAMPrepareOptionsMenu(Menu menu) {
        // For fleet or guardian accounts both network items are hidden. Otherwise exactly one
        // shows, chosen by the current connectivity.
        boolean isFleetOrGuardian = CogApplication.isFleetOrGuardian();
        if (!isFleetOrGuardian) {
            if (AcornManager.hasConnectivity()) {
                menu.findItem(R.id.action_cellular_only).setVisible(false);
                menu.findItem(R.id.action_wifi_only).setVisible(true);
            } else {
                menu.findItem(R.id.action_cellular_only).setVisible(true);
                menu.findItem(R.id.action_wifi_only).setVisible(false);
            }
        } else {
            menu.findItem(R.id.action_cellular_only).setVisible(false);
            menu.findItem(R.id.action_wifi_only).setVisible(false);
        }

        menu.findItem(R.id.curtain_menu).setVisible(true); // Always allow the curtain open.

        int osType = OsVersionHelper.getOsType();
        boolean isAosp = (osType == 1);
        // Reset shows only when getOsType returns 1.
        menu.findItem(R.id.action_reset).setVisible(isAosp);
        menu.findItem(R.id.action_settings).setVisible(pushSetupPref.getBoolean());
        menu.findItem(R.id.diagnostics_menu).setVisible(mdiePref.getBoolean());
        // Both mode items stay hidden while no admin page is shown; with the page present,
        // adminMenuFlag picks exactly one.
        menu.findItem(R.id.action_service_mode).setVisible(adminPageShown && !adminMenuFlag);
        menu.findItem(R.id.action_admin_mode).setVisible(adminPageShown && adminMenuFlag);

        return super.onMAMPrepareOptionsMenu(menu);
    }

    @CallSuper
    @Override
    public void onMAMResume() {
        super.onMAMResume();

        // When the curtain service is running, this activity finishes, but the rest of the method
        // still runs.
        if (CogTransparentCurtainService.isRunning()) {
            finish();
        }

        ExitDetectorFactory.getExitDetector(getApplicationContext()).initialize();

        // Resume counts only for a fully created activity; after an early create return, resumed
        // stays false.
        if (permissionsManager != null) {
            resumed = true;
            if (isProvisioned()) {
                permissionsManager.checkPermissions();

                // The update check is skipped while a permission request is in progress, so the
                // two screens do not compete. Its result returns with request code 2.
                if (!permissionsManager.isRequesting()) { // Check for updates to the app
                    AppUpdateManager.getInstance().startUpdate(this, 2);
                }
            }
        }

        // Prompts deferred by onPermissionsGranted are shown here.
        if (pendingStartup) {
            AppPromptDialogs.showPrompts(CogMainActivity.this);
        }
    }

    // leaveHandler runs the relaunch loop and taskHandler polls the top task; both are cleared on
    // each leave hint and in onMAMDestroy.
    private final Handler leaveHandler = new Handler();
    private final Handler taskHandler = new Handler();
    // The package seen on top at the first poll after a leave hint, reset to null at each hint.
    private String topPackage = null;

    /*
        Forces the app to be in the foreground by restarting it when the user tries to leave.
     */
    @Override
    public void onMAMUserLeaveHint() {
        // Only guardian accounts on a fully created, provisioned activity are held in the
        // foreground; every other case just runs the default handling.
        if (permissionsManager == null || !SessionUtils.isGuardianAccount()) {
            super.onMAMUserLeaveHint();
            return;
        }

        // Broadcasts LAUNCH_MAIN synchronously and reposts itself every second until the activity
        // is resumed again.
        final Runnable reLaunchActivity = new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    Intent transmitIntent = new Intent();
                    transmitIntent.setAction("com.cogosense.action.LAUNCH_MAIN");
                    LocalBroadcastManager.getInstance(CogMainActivity.this).sendBroadcastSync(transmitIntent);
                    leaveHandler.postDelayed(this, 1000); // Recheck after delay
                }
            }
        };

        if (!isProvisioned()) {
            super.onMAMUserLeaveHint();
            return;
        }

        // Clearing both handlers first stops repeated leave hints from stacking parallel loops.
        leaveHandler.removeCallbacksAndMessages(null);
        taskHandler.removeCallbacksAndMessages(null);

        // During a permission request, the activity is brought straight back, and the relaunch
        // loop starts one second later in case that does not succeed.
        if (permissionsManager.isRequesting()) {
            leaveHandler.postDelayed(reLaunchActivity, 1000); // Recheck after delay
            Intent startActivityIntent = new Intent(getApplicationContext(), CogMainActivity.class);
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // Clear any activities above this one in the task
            startActivity(startActivityIntent);
        }

        if (permissionsManager.shouldKeepForeground()) {
            topPackage = null;
            final Runnable reLaunchTask = new Runnable() {
                @Override
                public void run() {
                    if (!isActivityResumed()) {
                        ActivityManager activityMan = (ActivityManager) CogMainActivity.this.getSystemService(ACTIVITY_SERVICE);
                        if (activityMan != null) {
                            // Only the top task is asked for. An empty list counts as having left,
                            // and starts the relaunch loop at once.
                            List<ActivityManager.RunningTaskInfo> taskInfo = activityMan.getRunningTasks(1);
                            if (taskInfo != null) {
                                if (!taskInfo.isEmpty()) {
                                    final ComponentName componentInfo = taskInfo.get(0).topActivity;
                                    if (componentInfo != null) {
                                        if (topPackage == null) {
                                            topPackage = componentInfo.getPackageName();
                                        }

                                        // The first package seen becomes the reference. Staying in
                                        // it, or in the other listed prefix, keeps polling every
                                        // second; any other package starts the relaunch loop.
                                        boolean good = componentInfo.getPackageName().startsWith(topPackage);
                                        good |= componentInfo.getPackageName().startsWith("com.miui.securitycenter");

                                        if (good) {
                                            taskHandler.postDelayed(this, 1000); // Recheck after delay
                                        } else {
                                            leaveHandler.post(reLaunchActivity); // Recheck immediate
                                        }
                                    }
                                } else {
                                    leaveHandler.post(reLaunchActivity); // Recheck immediate
                                }
                            }
                        }
                    }
                }
            };

            taskHandler.postDelayed(reLaunchTask, 1000); // Recheck after delay
        }

        super.onMAMUserLeaveHint();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;

        } else if (id == R.id.action_settings) {
            if (viewPager != null) {
                // The settings and curtain items fall through to the default handling after
                // acting, unlike the items that return true.
                viewPager.setCurrentItem(2);
            }

        } else if (id == R.id.curtain_menu) {
            CurtainLauncher.show(this, null, true);

        } else if (id == R.id.action_reset) {
            AlertDialog.Builder builder = new MAMAlertDialogBuilder(this);
            builder.setView(LayoutInflater.from(this).inflate(R.layout.dialog_reset, null));
            builder.setTitle(R.string.change_url);
            // The URL is read from the dialog's own layout. A non-empty host is saved as the
            // provisioning host, then account and provisioning state are cleared and the app exits
            // with code 4; an empty host only closes the dialog.
            builder.setPositiveButton(2131886232, (dialogInterface, i) -> {
                AlertDialog dialog = (AlertDialog)dialogInterface;
                TextView url = (TextView) dialog.findViewById(R.id.url);
                String host = url.getText().toString();

                if (!SessionUtils.isNullOrEmpty(host)) {
                    new PersistedValue("transportProvisioningHost", ProvisioningConfig.provisioningHost).setString(host).save();
                    SessionUtils.clearAccountData();
                    SessionUtils.clearProvisionedState();
                    ExitHandlers.startExit();
                    ExitHandlers.exit(4);
                }
            });

            builder.setNegativeButton(2131886231, (dialogInterface, i) -> {
                // Removes any saved host so the default from ProvisioningConfig applies, then
                // clears state and exits the same way.
                new PersistedValue("transportProvisioningHost", ProvisioningConfig.provisioningHost).remove();
                SessionUtils.clearAccountData();
                SessionUtils.clearProvisionedState();
                ExitHandlers.startExit();
                ExitHandlers.exit(4);
            });

            builder.show();
            return true;

        } else if (id == R.id.action_service_mode) {
            adminMenuFlag = true;
            onAdminDisabled();
            return true;

        } else if (id == R.id.action_admin_mode) {
            adminMenuFlag = false;
            onAdminEnabled();
            return true;

        } else if (id == R.id.diagnostics_menu) {
            Intent accessIntent = new Intent(this, AcoDiagnosticActivity.class);
            startActivity(accessIntent);
            return true;

        } else if (id == R.id.action_main) {
            if (viewPager != null) {
                viewPager.setCurrentItem(1);

            }
            return true;

        } else if ((id == R.id.action_wifi_only) || (id == R.id.action_cellular_only)) {
            // Both network items are consumed without any action here.
            return true;

        } else if (id == R.id.action_enable_geofencing) {
            final PermissionManager.PermissionCallback permissionCallback = new PermissionManager.PermissionCallback() {
                @Override
                protected void onResult(boolean state) {
                    if (state) {
                        // Runs only when the permission is granted. The stored flag is saved, and
                        // then dataSender is queried.
                        new PersistedValue("MEBD", false).setBoolean(true, 2).save();
                        dataSender.isStopped();
                    }
                }
            };

            AlertDialog.Builder builder = new MAMAlertDialogBuilder(this);
            builder.setTitle(getString(R.string.cogo_b_settings))
                    .setIcon(R.mipmap.mrc_icon_100)
                    .setMessage(formatHtml(getString(R.string.check_permission, getString(R.string.enable_action))))
                    .setPositiveButton(getString(R.string.enable_action), (dialog, which) -> {
                        // The manager is recreated if this activity has already released it.
                        if (permissionsManager == null) {
                            permissionsManager = new PermissionManager(this);
                        }
                        permissionsManager.request(PermissionManager.PermissionType.cogoB, permissionCallback);
                    });

            builder.show();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @CallSuper
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (isProvisioned()) {
            for (int i = 0; i < permissions.length; i++) {
                // A grant result of 0 is PERMISSION_GRANTED. The recognizer restarts at most once
                // per result, even if the permission is listed twice.
                if (permissions[i].equals("android.permission.ACTIVITY_RECOGNITION") && grantResults[i] == 0) {
                    restartActivityRecognizer();
                    break;
                }
            }

            // Results reach the permission manager only after provisioning, as activity results
            // do.
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public PermissionManager getPermissionsManager() {
        return permissionsManager;
    }

    @Override
    public void onRefresh() {
    }

    // Accessors used by SendReportTask.
    AcornManager getAppState() {
        return appState;
    }

    Handler getMainHandler() {
        return mainHandler;
    }

    PersistedValue getGpsElapsedPref() {
        return gpsElapsedPref;
    }

    PersistedValue getLatitudePref() {
        return latitudePref;
    }

    PersistedValue getLongitudePref() {
        return longitudePref;
    }

    PersistedValue getAltitudePref() {
        return altitudePref;
    }

    PersistedValue getHorzAccuracyPref() {
        return horzAccuracyPref;
    }

    PersistedValue getSpeedPref() {
        return speedPref;
    }

    PersistedValue getBearingPref() {
        return bearingPref;
    }
}
