/*
 * Runs as a foreground service in monitor mode and bridges device events to a profile server
 * through a MonitorDispatcher. onCreate shows a status notification, starts the server with a
 * ten-second retry loop and registers five broadcast receivers. onDestroy unregisters those
 * receivers and cancels both retry loops. Broadcasts about notification permission, device admin
 * changes, a status change and incoming calls or texts become named requests on the dispatcher.
 * Incoming lines are fed into the dispatcher, and key requests are answered from the registry
 * content provider. After onStopped, a watcher polls every ten seconds and switches back to policy
 * mode once no work profile remains, while onConnected cancels that polling and pushes current
 * statuses.
 */
package com.drarotec.policy.monitor;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;

import app.activation.ActivationHelper;
import app.defect.AppLogger;
import app.intents.ReceiverRegistration;
import app.monitor.ConnectionListener;
import app.monitor.MonitorDispatcher;
import app.monitor.MonitorHandlerAdapter;
import app.tasks2.TaskCategory;

import com.drarotec.policy.application.PolicyNotificationManager;
import com.drarotec.policy.application.ServiceLauncher;
import com.drarotec.policy.permissions.CogDeviceAdmin;
import com.drarotec.policy.screen.CogMainActivity;
import com.microsoft.intune.mam.client.app.MAMService;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;
import com.microsoft.intune.mam.client.os.MAMBinder;

/**
 * The monitor service.
 */
public class CogMonitorService extends MAMService implements ConnectionListener,
                                                                       MonitorHandlerAdapter {

    private final AppLogger log = new AppLogger(TaskCategory.MONITOR);
    /**
     * The server receives this service, and the dispatcher receives both the server and this
     * service, so the three are wired together at construction.
     */
    private final ProfileServer profileServer = new ProfileServer(this);
    private final MonitorDispatcher registry = new MonitorDispatcher(profileServer, this);

    /**
     * Created once in the constructor, so every bind returns the same binder.
     */
    private final IBinder binder;
    /**
     * Created in onCreate. Both watchers post their retries on it, and onDestroy cancels them
     * there.
     */
    private Handler handler;
    private PolicyNotificationManager notificationBuilder;

    /**
     * Starts false and changes only on the allowed and denied broadcasts; onConnected pushes
     * whatever value it holds.
     */
    private boolean notificationsAllowed = false;

    /**
     * Construct the service.
     */
    public CogMonitorService() {
        binder = new LocalBinder();
    }

    /**
     * Get the local binder for this service.
     */
    @Override
    public IBinder onMAMBind(Intent intent) {
        return binder;
    }

    /**
     * Query the registry content provider for the requested keys and send
     * the result back as an acknowledgement for the flow.
     */
    @Override
    public void onKeys(final String flowId, final String[] keys) {
        final ContentResolver resolver = getContentResolver();
        final Uri uri = Uri.parse("content://com.cogosense.acorn/registry");
        // The requested keys are passed as the projection. A null cursor means no acknowledgement
        // is sent, so the flow gets no reply.
        Cursor cursor = MAMContentResolverManagement.query(resolver, uri, keys, null, null, null);

        if (cursor != null) {
            registry.sendAck("registry", flowId, MonitorMessages.registerAck(cursor));

            // Closed only after the acknowledgement has been built from it.
            cursor.close();
        }
    }

    /**
     * Called when the work profile is removed or stopped.
     */
    @Override
    public void onStopped() {
        log.info(this, "work profile removed or stopped, starting watcher");
        // Runs the first check at once on the calling thread. Further checks are posted every 10
        // seconds until no work profile remains or onConnected or onDestroy cancels them.
        workProfileWatcher.run();
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // An existing builder is kept, so only the first creation makes one.
        if (notificationBuilder == null) {
            notificationBuilder = new PolicyNotificationManager(this);
        }
        Notification notification = notificationBuilder.showPrimaryStatusNotification();

        // Promoted to the foreground immediately with the fixed id 1234, which meets the deadline
        // for a service started through startForegroundService.
        startForeground(1234, notification);

        handler = new Handler();

        // The first server start attempt runs synchronously; a failure reschedules itself through
        // the handler.
        profileServerWatcher.run();

        // Notification, incoming call or text, and device admin broadcasts are registered locally,
        // while status and managed-profile broadcasts are registered globally. onDestroy undoes
        // each registration.
        notificationReceiver.registerLocal(this);
        new IntentFilter().addAction("com.cogosense.cogobee.STATUS_CHANGED");
        statusReceiver.registerGlobal(this);

        incomingMessageReceiver.registerLocal(this);

        deviceAdminReceiver.registerLocal(this);
        profileReceiver.registerGlobal(this);

        // Without an active device admin, the main activity is launched through ServiceLauncher,
        // which starts it directly or through a PendingIntent.
        if (!CogDeviceAdmin.isDeviceAdminActive()) {
            Intent intent = new Intent(getApplicationContext(), CogMainActivity.class);
            ServiceLauncher.launchActivity(intent);
        }
    }

    /**
     * Called to destroy the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending retries of both watchers are cancelled so none run after the service is
        // destroyed.
        handler.removeCallbacks(profileServerWatcher);
        handler.removeCallbacks(workProfileWatcher);

        profileServer.stopServer();

        notificationReceiver.unregister();
        statusReceiver.unregister();

        incomingMessageReceiver.unregister();

        deviceAdminReceiver.unregister();
        profileReceiver.unregister();
    }

    /**
     * Retries starting the profile server until it succeeds.
     */
    private final Runnable profileServerWatcher = new Runnable() {
        @Override
        public void run() {
            // startServer's boolean decides between finishing and retrying. There is no retry
            // limit, so the loop continues until it succeeds or onDestroy removes the callback.
            if (profileServer.startServer()) {
                log.info(this, "profile server started successfully");
            }
            else {
                log.info(this, "profile server failed to start will retry in 10000ms");

                handler.postDelayed(this, 10000);
            }
        }
    };

    /**
     * Our imbedded runnable that we kick off whenever the handler is started watching
     * for the starting and stopping of the work profile app.
     */
    private final Runnable workProfileWatcher = new Runnable() {
        @Override
        public void run() {
            // Once no work profile exists, the main activity is enabled, the registry provider is
            // disabled and AgsService is started, and restartInPolicyMode stops this service 10
            // seconds later. The loop ends here.
            if (!CogDeviceAdmin.hasWorkProfile()) {
                log.info(this, "work profile removed, starting application in main profile");

                // If the work profile is no longer around switch the app
                // back to the main profile.
                ServiceLauncher.applyPolicyComponents();
                ServiceLauncher.restartInPolicyMode();
            }
            else {
                log.info(this, "work profile stopped, checking again in 10000ms");

                // Reposting this same runnable lets handler.removeCallbacks cancel it in
                // onConnected and onDestroy.
                handler.postDelayed(this, 10000);
            }
        }
    };

    /**
     * ServiceLauncher casts the binder it receives to this class and calls getService to reach the
     * running instance directly.
     */
    public class LocalBinder extends MAMBinder {
        public CogMonitorService getService() {
            return CogMonitorService.this;
        }
    }

    private static final IntentFilter notificationFilter;
    static {
        // Built once in a static block and shared by every instance of this service.
        notificationFilter = new IntentFilter();
        notificationFilter.addAction("com.cogosense.notifications.allowed");
        notificationFilter.addAction("com.cogosense.notifications.denied");
    }

    private final ReceiverRegistration notificationReceiver =
            new ReceiverRegistration(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.cogosense.notifications.allowed")) {
                    // The status is pushed only on a change, so repeated allowed or denied
                    // broadcasts send nothing.
                    if (!notificationsAllowed) {
                        notificationsAllowed = true;
                        pushAppNotificationStatus(true);
                    }
                }
                else
                if (action.equals("com.cogosense.notifications.denied")) {
                    if (notificationsAllowed) {
                        notificationsAllowed = false;
                        pushAppNotificationStatus(false);
                    }
                }
            }
        }
    }, notificationFilter);

    private static final IntentFilter deviceAdminFilter;
    static {
        deviceAdminFilter = new IntentFilter();
        deviceAdminFilter.addAction("com.cogosense.action.DEVICE_ADMIN_ENABLED");
        deviceAdminFilter.addAction("com.cogosense.action.DEVICE_ADMIN_DISABLED");
    }

    private final ReceiverRegistration deviceAdminReceiver =
            new ReceiverRegistration(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Device admin changes are forwarded as they arrive, without the change check that the
            // notification status uses.
            if (action != null) {
                if (action.equals("com.cogosense.action.DEVICE_ADMIN_ENABLED")) {
                    registry.sendRequest("deviceAdminStatus", MonitorMessages.deviceAdminStatusRequest(true));
                }
                else if (action.equals("com.cogosense.action.DEVICE_ADMIN_DISABLED")) {
                    registry.sendRequest("deviceAdminStatus", MonitorMessages.deviceAdminStatusRequest(false));
                }
            }
        }
    }, deviceAdminFilter);

    private static final IntentFilter profileFilter;
    static {
        profileFilter = new IntentFilter();
        profileFilter.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE);
        profileFilter.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE);
        profileFilter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
    }

    private final ReceiverRegistration profileReceiver =
            new ReceiverRegistration(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                // Managed-profile broadcasts are only logged here.
                switch (action) {
                    case Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE -> {
                        UserHandle handle = intent.getParcelableExtra(Intent.EXTRA_USER);
                        log.info(this, "The user profile with handle [" + handle + "] has been stopped");
                    }
                    case Intent.ACTION_MANAGED_PROFILE_AVAILABLE -> {
                        UserHandle handle = intent.getParcelableExtra(Intent.EXTRA_USER);
                        log.info(this, "The user profile with handle [" + handle + "] has been started");
                    }
                    case Intent.ACTION_MANAGED_PROFILE_REMOVED -> {
                        UserHandle handle = intent.getParcelableExtra(Intent.EXTRA_USER);
                        log.info(this, "The user profile with handle [" + handle + "] has been removed");
                    }
                }
            }
        }
    }, profileFilter);

    private void pushAppNotificationStatus(boolean enabled) {
        registry.sendRequest("notificationStatus", MonitorMessages.notificationStatusRequest("app", enabled));
    }

    private void pushAncsNotificationStatus() {
        // The ancs value is read from the activation state on each push rather than cached.
        boolean enabled = ActivationHelper.isRegistered(this);
        registry.sendRequest("notificationStatus", MonitorMessages.notificationStatusRequest("ancs", enabled));
    }

    private final ReceiverRegistration statusReceiver =
            new ReceiverRegistration(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(final Context context, final Intent intent) {
            // Any broadcast that matches the status filter triggers a push; the intent's contents
            // are not read.
            pushAncsNotificationStatus();
        }
    }, new IntentFilter("com.cogosense.cogobee.STATUS_CHANGED"));

    private static final IntentFilter callTextFilter;
    static {
        callTextFilter = new IntentFilter();
        callTextFilter.addAction("com.cogosense.policy.NOTIFY_CALL_IN");
        callTextFilter.addAction("com.cogosense.policy.NOTIFY_TEXT_IN");
    }

    private final ReceiverRegistration incomingMessageReceiver =
            new ReceiverRegistration(new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(final Context context, final Intent intent) {
            handleIncoming(intent);
        }
    }, callTextFilter);

    private void handleIncoming(Intent intent) {
        final String action = intent.getAction();

        if (action != null) {
            if (action.equals("com.cogosense.policy.NOTIFY_CALL_IN")) {
                // A missing extra yields a null number, which is passed on unchanged.
                String phoneNumber = intent.getStringExtra("com.cogosense.policy.NOTIFY_CALL_IN.callingAddress");
                registry.sendRequest("incomingCallNotification", MonitorMessages.incomingCallRequest(phoneNumber));
            }
            else if (action.equals("com.cogosense.policy.NOTIFY_TEXT_IN")) {
                String phoneNumber = intent.getStringExtra("com.cogosense.policy.NOTIFY_CALL_IN.originatingAddress");
                registry.sendRequest("incomingTextNotification", MonitorMessages.incomingTextRequest(phoneNumber));
            }
        }
    }

    /**
     * Nothing happens on disconnection; statuses are pushed again on the next onConnected.
     */
    @Override
    public void onDisconnected() {
    }

    @Override
    public void onLine(String line) {
        // Each line is handed to the dispatcher as received.
        registry.dispatchIncoming(line);
    }

    @Override
    public void onConnected() {
        // A live connection cancels any pending work-profile check. The device admin, app
        // notification and ancs statuses are then sent so the peer starts with current values.
        handler.removeCallbacks(workProfileWatcher);

        pushDeviceAdminStatus();
        pushAppNotificationStatus(notificationsAllowed);
        pushAncsNotificationStatus();
    }

    private void pushDeviceAdminStatus() {
        // Reads the device admin state at call time rather than relying on the enable and disable
        // broadcasts.
        registry.sendRequest("deviceAdminStatus", MonitorMessages.deviceAdminStatusRequest(CogDeviceAdmin.isDeviceAdminActive()));
    }
}
