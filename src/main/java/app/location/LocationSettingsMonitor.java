package app.location;

import acorn.core.LibraryLoader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.drarotec.policy.screen.AgsGpsNotificationScreen;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import messages.SonimPolicyMessage;
import app.receiver.MamReceiver;
import app.registry.PersistedValue;
import app.task.EventDispatcher;
import app.task.TaskId;
import app.task.TaskTimer;
import app.tasks2.AgsTask;
import app.timer.TimerScheduler;

/**
 * Watches location mode broadcasts and shows the enable-location screen while the location policy
 * is not enabled.
 */
public class LocationSettingsMonitor {

    /** A reference to app context, usually application context. */
    private final Context context;
    private final MamReceiver receiver;
    private final PersistedValue log;
    /** The only notification timer whose expiry may show the screen again; null once stopped. */
    private volatile TaskTimer notificationTimer;

    public LocationSettingsMonitor(Context context) {
        // This uses the same persisted key as SentrifyPolicy's location switch flag, so both read
        // one value.
        log = new PersistedValue("PSLGE", false);
        receiver =
                new MamReceiver(
                        new MAMBroadcastReceiver() {
                            @Override
                            public void onMAMReceive(Context context, Intent intent) {
                                boolean needsTurningOff;
                                // From Android 11 the broadcast carries the new enabled state.
                                // Before that, the decision falls back to the policy check alone.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    // Device is running Android 11 or later.
                                    needsTurningOff =
                                            !intent.getBooleanExtra(
                                                    "android.location.extra.LOCATION_ENABLED", false);
                                } else {
                                    needsTurningOff = isPolicyDenied();
                                }
                                if (needsTurningOff) {
                                    showNotification();
                                }
                            }
                        },
                        new IntentFilter("android.location.MODE_CHANGED"));

        // The context must be set before registering, because the receiver callback calls
        // showNotification, which uses this field.
        this.context = context;
        receiver.register(context);

        // The startup notification is checked after the manufacturer settings have been posted.
        applySonimSettings();

        // Show GPS / Location enable notification screen at startup
        if (isPolicyDenied()) {
            showNotification();
        }
    }

    private boolean isPolicyDenied() {
        return !LibraryLoader.getLibrary().getStorage().getMetadata().isAvailable();
    }

    private void applySonimSettings() {
        // Next, try to work with Sonim hardware to force the off state.
        if (Build.MANUFACTURER.startsWith("Sonim")) {
            // Then this is one of our Sonim phones.  If this one is a
            // 6x or 7x model, attempt to handle things using the Sentrify APIs.
            String model = Build.MODEL;
            // Only models whose name starts with XP6 or XP7 are handled. Others get no message.
            if (model.startsWith("XP6") || model.startsWith("XP7")) {
                // Here, we are either on a 6x or 7x Sonim phone.
                // Now we can try to work with Sentrify properly.
                // The first thing we can try is to turn OFF the
                // ability of the Location switch in the Android
                // Settings app.
                if (log.booleanValue()) {
                    // Here, we can 'tell' the SentrifyPolicy object
                    // to handle things because it wants to.
                    SonimPolicyMessage msg = new SonimPolicyMessage();
                    // The message only ever asks for the switch to be locked, and it is sent only
                    // when the persisted flag is true.
                    msg.disableLocationSwitch = true;
                    EventDispatcher.getInstance().post(AgsTask.SONIM_POLICY, msg, TaskId.ANON);
                }
            }
        }
    }

    /**
     * Shows the Enable Location notification.
     */
    private void showNotification() {
        Context ctx = context;
        TimerScheduler timerScheduler = TimerScheduler.getInstance();

        Intent i = new Intent(ctx, AgsGpsNotificationScreen.class);

        // Clear all activities while running this activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(i);

        // Schedule future
        TaskTimer locationDisabledNotificationTimer = new TaskTimer("locationDisabledNotificationTimer") {
            @Override
            public boolean onExpired() {
                if (notificationTimer == this && isPolicyDenied()) {
                    showNotification();
                }
                return true;
            }
        };
        notificationTimer = locationDisabledNotificationTimer;
        timerScheduler.schedule(locationDisabledNotificationTimer, 30 * 1000);
    }

    /**
     * This unregisters the broadcast receiver and ends the repeating notification timer.
     */
    public void stop() {
        notificationTimer = null;
        receiver.unregister();
    }
}
