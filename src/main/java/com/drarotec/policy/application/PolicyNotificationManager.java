/*
 * Creates the app's notification channels, then posts, replaces and cancels its notifications,
 * each kind under its own fixed integer ID held in the fields. On Android O and later the
 * constructor must run before any show method, because every show method targets one of the
 * channel ids it registers (policy_client_01, 02 or 04). Show methods build a PendingIntent that
 * opens CogMainActivity, mostly with a per-kind action string, and post through
 * NotificationManagerManagement.notify; cancel methods remove by the same ID directly on the
 * NotificationManager. The has methods probe the PendingIntentFactory by request code rather than
 * asking which notifications are posted. Six methods, including the four NotificationActions
 * callbacks, share primaryNotificationId, so each call replaces whatever the last of them showed.
 */
package com.drarotec.policy.application;

import com.drarotec.policy.R;
import acorn.core.SessionUtils;

import flux.NotificationActions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.icu.text.DateFormat;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.drarotec.lib233.common.NoOpHelper;
import com.drarotec.lib233.common.NotificationChannels;
import com.drarotec.policy.screen.CogMainActivity;
import com.microsoft.intune.mam.client.app.NotificationManagerManagement;

import intents.PendingIntentFactory;
import platform.OsVersionHelper;

import java.util.Date;
import java.util.List;

/**
 * Serves as the NotificationActions implementation through notifyMoving, notifyNotMoving,
 * notifyPaused and notifyResumed, which all draw the single primary notification. The other show,
 * cancel and has methods are called directly by other code.
 */
public class PolicyNotificationManager implements NotificationActions {

    /**
     * Used for every string lookup, for building intents to CogMainActivity and for the
     * PendingIntentFactory calls, so it must outlive this object's use.
     */
    private final Context context;
    /**
     * System NotificationManager looked up once in the constructor and shared by channel setup,
     * posting, cancelling and the enabled checks.
     */
    private final NotificationManager notificationManager;

    /**
     * Shared by showPrimaryNotification, showPrimaryStatusNotification and the four notify
     * callbacks, so whichever runs last wins. showWarningNotification posts under this value plus
     * one, 1235, which keeps the warning separate from the primary slot.
     */
    private final int primaryNotificationId = 1234;
    /**
     * Posted by showSecondaryNotification and also used as the request code in
     * hasSecondaryNotification.
     */
    private final int secondaryNotificationId = 4321;
    /**
     * Serves both as the notification ID and as the PendingIntent request code in
     * showAppUpdateNotification and hasAppUpdateNotification.
     */
    private final int appUpdateNotificationId = 12345;
    /**
     * The IDs from here through callNotificationId run from 458926 to 458937, one per prompt kind.
     * A new kind needs an unused value, because two kinds sharing an ID would replace and cancel
     * each other.
     */
    private final int bluetoothNotificationId = 458926;
    private final int locationNotificationId = 458927;
    private final int physicalActivityNotificationId = 458928;
    private final int defaultNotificationId = 458929;
    private final int dateNotificationId = 458930;
    private final int hibernationNotificationId = 458931;
    private final int exactAlarmNotificationId = 458932;
    private final int overlayNotificationId = 458933;
    private final int batteryNotificationId = 458934;
    private final int notificationAccessNotificationId = 458935;
    private final int mdmNotificationId = 458936;
    private final int callNotificationId = 458937;

    /**
     * Registers up to five channels on O and later and does nothing with channels on older
     * versions. The notification builders still pass a channel id there, and NotificationCompat
     * ignores it on those versions.
     */
    public PolicyNotificationManager(final Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NoOpHelper.noOp();
            // Channel 01 carries the primary, secondary and app update notifications. It is set to
            // default importance, a green light, no vibration and no sound.
            NotificationChannel channel = NotificationChannels.create("policy_client_01", context.getString(R.string.policy_channel_1_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.policy_channel_desc));
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setLightColor(Color.GREEN);
            // Passing null for both the sound and its attributes leaves the channel silent.
            channel.setSound(null, null);
            // Re-registering a channel id that already exists only updates its name and
            // description, so changes to the light, vibration, sound or importance here reach only
            // installs that have not created the channel yet.
            notificationManager.createNotificationChannel(channel);

            // Channel 02, the only one with a custom sound, is registered only when
            // OsVersionHelper.getVersion() is not 4. showWarningNotification is the one method
            // that posts to it.
            if (OsVersionHelper.getVersion() != 4) {

                // create a second channel for the second notification
                // Service Alert Channel
                // importance - HIGH (to pop up on screen and vibrate, etc)
                NoOpHelper.noOp();
                NotificationChannel serviceAlertChannel =
                        NotificationChannels.create("policy_client_02", context.getString(R.string.policy_channel_2_name), NotificationManager.IMPORTANCE_HIGH);
                serviceAlertChannel.setDescription(context.getString(R.string.policy_channel_desc));
                serviceAlertChannel.enableLights(true);
                serviceAlertChannel.enableVibration(true);
                serviceAlertChannel.setLightColor(Color.RED);
                String ringtonePath = "android.resource://" + context.getPackageName() + "/" + R.raw.notification_alert;
                // The attributes mark the sound as speech content played as a notification. The
                // channel keeps them together with the URI.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                serviceAlertChannel.setSound(Uri.parse(ringtonePath), audioAttributes);
                notificationManager.createNotificationChannel(serviceAlertChannel);
            }

            NoOpHelper.noOp();
            // Channel 03 has high importance but no sound or vibration, like channels 04 and 05.
            NotificationChannel permissionsRequestChannel =
                    NotificationChannels.create("policy_client_03", context.getString(R.string.permission_channel_name), NotificationManager.IMPORTANCE_HIGH);
            permissionsRequestChannel.setDescription(context.getString(R.string.permission_channel_desc));
            permissionsRequestChannel.enableLights(true);
            permissionsRequestChannel.enableVibration(false);
            permissionsRequestChannel.setLightColor(Color.GREEN);
            permissionsRequestChannel.setSound(null, null);
            notificationManager.createNotificationChannel(permissionsRequestChannel);


            NoOpHelper.noOp();
            // Channel 04 carries the default, date and every permission prompt notification, so
            // its high importance applies to all of those.
            NotificationChannel quietNotificationChannel =
                    NotificationChannels.create("policy_client_04", context.getString(R.string.quiet_channel_name), NotificationManager.IMPORTANCE_HIGH);
            quietNotificationChannel.setDescription(context.getString(R.string.quiet_channel_desc));
            quietNotificationChannel.enableLights(true);
            quietNotificationChannel.enableVibration(false);
            quietNotificationChannel.setLightColor(Color.GREEN);
            quietNotificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(quietNotificationChannel);

            NoOpHelper.noOp();
            // Channel 05 is the one isPolicyChannel05Enabled inspects by id.
            NotificationChannel keepAliveChannel =
                    NotificationChannels.create("policy_client_05", context.getString(R.string.keep_alive_name), NotificationManager.IMPORTANCE_HIGH);
            keepAliveChannel.setDescription(context.getString(R.string.keep_alive_desc));
            keepAliveChannel.enableLights(true);
            keepAliveChannel.enableVibration(false);
            keepAliveChannel.setLightColor(Color.GREEN);
            keepAliveChannel.setSound(null, null);
            notificationManager.createNotificationChannel(keepAliveChannel);
        }
    }

    /**
     * Each has method builds an action-less intent to CogMainActivity and asks
     * PendingIntentFactory.getActivityWithFlags for it, using the notification's ID as the request
     * code and the flag value 0x20000000. The result is true only when the factory returns a
     * non-null PendingIntent. It does not query the posted notifications.
     */
    public boolean hasSecondaryNotification() {
        final Intent secondaryIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                secondaryNotificationId,
                secondaryIntent,
                0x20000000);

        return o != null;
    }

    /**
     * Same probe as hasSecondaryNotification, with locationNotificationId as the request code.
     */
    public boolean hasLocationNotification() {
        final Intent secondaryIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                locationNotificationId,
                secondaryIntent,
                0x20000000);

        return o != null;
    }

    /**
     * Same probe, keyed by mdmNotificationId.
     */
    public boolean hasMdmNotification() {
        final Intent secondaryIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                mdmNotificationId,
                secondaryIntent,
                0x20000000);

        return o != null;
    }

    /**
     * Same probe, keyed by notificationAccessNotificationId.
     */
    public boolean hasNotificationAccessNotification() {
        final Intent secondaryIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                notificationAccessNotificationId,
                secondaryIntent,
                0x20000000);

        return o != null;
    }

    /**
     * Same probe, keyed by physicalActivityNotificationId.
     */
    public boolean hasPhysicalActivityNotification() {
        final Intent secondaryIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                physicalActivityNotificationId,
                secondaryIntent,
                0x20000000);

        return o != null;
    }

    /**
     * On O and later the app-wide switch is checked first, then channel 05's importance. For
     * example, with notifications allowed but the user having turned the channel off, its
     * importance is IMPORTANCE_NONE and the result is false. Below O, channels do not exist and
     * only the app-wide switch counts.
     */
    public boolean isPolicyChannel05Enabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!notificationManager.areNotificationsEnabled()) {
                return false;
            }
            // The lookup depends on the constructor having registered policy_client_05 under this
            // exact id.
            NotificationChannel channel = notificationManager.getNotificationChannel("policy_client_05");
            return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } else {
            return notificationManager.areNotificationsEnabled();
        }
    }

    /**
     * Uses appUpdateNotificationId as the request code, the same value showAppUpdateNotification
     * passes when it creates its PendingIntent.
     */
    public boolean hasAppUpdateNotification() {
        final Intent appUpdateIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                appUpdateNotificationId,
                appUpdateIntent,
                0x20000000);

        return o != null;
    }

    /**
     * Posts the ongoing monitoring notification on channel 04, titled with
     * SessionUtils.getDeviceName(). Tapping it opens CogMainActivity.
     */
    void showDefaultNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing CogMainActivity to the front
        // instead of stacking a new copy. showWarningNotification, showSecondaryNotification,
        // showPrimaryNotification and the four notify callbacks use the same flags.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is shared by almost every show method. Intents that differ only in flags
        // count as equal for PendingIntent matching, so the action strings are what tell the
        // prompt intents apart.
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setTicker(context.getString(R.string.app_is_monitoring))
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.app_is_monitoring))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        // The flag is OR'd onto the built object so that clearing all notifications leaves this
        // one in place, on top of the ongoing state the builder already set.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Posting goes through the NotificationManagerManagement wrapper, while
        // cancelDefaultNotification calls notificationManager.cancel directly with the same ID.
        NotificationManagerManagement.notify(notificationManager, defaultNotificationId, notification);
    }

    /**
     * Posts a prompt whose only tap target is the action button. No content intent is set, so
     * tapping the body launches nothing.
     */
    void showHibernationNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        // CogMainActivity receives this action string when the button is pressed.
        notificationIntent.setAction("com.cogosense.action.PERMISSION_APP_HIBERNATION_DISABLE_ACTION");
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setVisibility(Notification.PRIORITY_HIGH)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.permission_disable_hibernation))
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notification_default, context.getString(R.string.dialog_enable_permission), pendingIntent).build())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .build();

        NotificationManagerManagement.notify(notificationManager, hibernationNotificationId, notification);
    }

    /**
     * Posts an ongoing notification on channel 04 with no tap target.
     */
    void showDateNotification() {
        // Formats the current date and time with the ICU default date-time style for the device
        // locale. The result fills the channel_secondary_notification format in both the ticker
        // and the text.
        final String now = DateFormat.getDateTimeInstance().format(new Date());

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setTicker(context.getString(R.string.channel_secondary_notification, now))
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.channel_secondary_notification, now))
                .setOngoing(true)
                .build();

        // Calling this again under dateNotificationId replaces the shown time with a fresh one.
        NotificationManagerManagement.notify(notificationManager, dateNotificationId, notification);
    }

    /**
     * Battery prompt. It follows the hibernation pattern, with its own action, text and button
     * label.
     */
    void showBatteryNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setAction("com.cogosense.action.PERMISSION_BATTERY_OPTIMIZATION_OFF_ENABLE_ACTION");
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setVisibility(Notification.PRIORITY_HIGH)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.permission_battery_notification))
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notification_default, context.getString(R.string.permission_battery_notification_button), pendingIntent).build())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .build();

        NotificationManagerManagement.notify(notificationManager, batteryNotificationId, notification);
    }

    /**
     * Unlike the other prompts, the target is set through an explicit ComponentName whose package
     * argument is SessionUtils.getLocaleCode() and whose class is CogMainActivity.
     */
    void showBluetoothNotification() {
        final Intent notificationIntent = new Intent();
        notificationIntent.setComponent(new ComponentName(SessionUtils.getLocaleCode(), CogMainActivity.class.getName()));
        notificationIntent.setAction("com.cogosense.action.PERMISSION_BLUETOOTH_ACTION");
        // This is the only prompt built with getActivityCompat instead of getActivity.
        final PendingIntent pendingIntent = PendingIntentFactory.getActivityCompat(context, 0, notificationIntent);

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setVisibility(Notification.PRIORITY_HIGH)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.permission_bluetooth_text))
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notification_default, context.getString(R.string.permission_bluetooth_text_button), pendingIntent).build())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .build();

        NotificationManagerManagement.notify(notificationManager, bluetoothNotificationId, notification);
    }

    /**
     * Call permission prompt. It follows the hibernation pattern with its own action and strings.
     */
    void showCallNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setAction("com.cogosense.action.PERMISSION_CALL_ENABLE_ACTION");
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setVisibility(Notification.PRIORITY_HIGH)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.permission_call_text))
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notification_default, context.getString(R.string.permission_call_text_button), pendingIntent).build())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .build();

        NotificationManagerManagement.notify(notificationManager, callNotificationId, notification);
    }

    /**
     * Overlay permission prompt. It follows the hibernation pattern with its own action and
     * strings.
     */
    void showOverlayNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setAction("com.cogosense.action.PERMISSION_DRAW_OVERLAY_ENABLE_ACTION");
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setVisibility(Notification.PRIORITY_HIGH)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.permission_overlay_notification))
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notification_default, context.getString(R.string.permission_overlay_notification_button), pendingIntent).build())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .build();

        NotificationManagerManagement.notify(notificationManager, overlayNotificationId, notification);
    }

    /**
     * Posts a non-clearable alert on channel 02 with the alert icon.
     */
    void showWarningNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "policy_client_02")
                .setSmallIcon(R.drawable.ic_stat_notification_alert)
                .setTicker(context.getString(R.string.notification_warning_alarm_description))
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(context.getString(R.string.notification_warning_alarm_description))
                .setContentText(context.getString(R.string.notification_warning_alarm_message))
                .setContentIntent(pendingIntent);

        // On O and later the sound comes from channel 02. Below O there are no channels, so the
        // same raw resource URI is set on the builder itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            String ringtonePath = "android.resource://" + context.getPackageName() + "/" + R.raw.notification_alert;
            builder.setSound(Uri.parse(ringtonePath));
        }

        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The ID is 1234 + 1 = 1235, so the warning appears beside the primary notification
        // instead of replacing it. No cancel method here removes 1235.
        NotificationManagerManagement.notify(notificationManager, primaryNotificationId + 1, notification);
    }

    /**
     * Exact alarm prompt. It follows the hibernation pattern with its own action and strings.
     */
    void showExactAlarmNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setAction("com.cogosense.action.PERMISSION_EXACT_ALARM_ENABLE_ACTION");
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setVisibility(Notification.PRIORITY_HIGH)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.permission_exact_alarm_notification))
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notification_default, context.getString(R.string.permission_exact_alarm_notification_button), pendingIntent).build())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .build();

        NotificationManagerManagement.notify(notificationManager, exactAlarmNotificationId, notification);
    }

    /**
     * Posts a non-clearable notification on channel 01 with the error icon under
     * secondaryNotificationId. hasSecondaryNotification and cancelSecondaryNotification use the
     * same ID.
     */
    public void showSecondaryNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);

        // The menu_name string is inserted into both the description and the message formats. The
        // description serves as both ticker and title.
        final String description = context.getString(R.string.notification_current_time_description, context.getString(R.string.menu_name));
        final String message = context.getString(R.string.notification_current_time_message, context.getString(R.string.menu_name));
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "policy_client_01")
                .setDefaults(NotificationManager.IMPORTANCE_HIGH)
                .setSmallIcon(R.drawable.ic_stat_notification_error)
                .setTicker(description)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(description)
                .setContentText(message)
                .setContentIntent(pendingIntent);
        final Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;

        NotificationManagerManagement.notify(notificationManager, secondaryNotificationId, notification);
    }

    /**
     * Puts the inactive-policy message in the primary slot. It returns the same Notification it
     * posted so the caller can reuse the object. The serviceClass argument is not read.
     */
    public Notification showPrimaryNotification(Class<?> serviceClass) {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "policy_client_01")
                .setDefaults(NotificationManager.IMPORTANCE_HIGH)
                .setSmallIcon(R.drawable.ic_stat_notification_error)
                .setTicker(context.getString(R.string.inactive_policy_noti))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.inactive_policy_noti))
                .setContentText(context.getString(R.string.inactive_policy_msg))
                .setContentIntent(pendingIntent);

        // Built and flagged non-clearable before posting. The returned object carries
        // FLAG_NO_CLEAR as well.
        final Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        NotificationManagerManagement.notify(notificationManager, primaryNotificationId, notification);
        return notification;
    }

    /**
     * Location prompt. Like the bluetooth prompt, it targets an explicit ComponentName built from
     * SessionUtils.getLocaleCode(), but it goes through getActivity.
     */
    void showLocationNotification() {
        final Intent notificationIntent = new Intent();
        notificationIntent.setComponent(new ComponentName(SessionUtils.getLocaleCode(), CogMainActivity.class.getName()));
        notificationIntent.setAction("com.cogosense.action.PERMISSION_LOCATION_ACTION");
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setVisibility(Notification.PRIORITY_HIGH)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.permission_location_text))
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notification_default, context.getString(R.string.permission_location_text_button), pendingIntent).build())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .build();

        NotificationManagerManagement.notify(notificationManager, locationNotificationId, notification);
    }

    /**
     * MDM prompt. It follows the hibernation pattern with its own action and strings.
     */
    void showMdmNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setAction("com.cogosense.action.PERMISSION_MDM_ENABLE_ACTION");
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setVisibility(Notification.PRIORITY_HIGH)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.permission_mdm_notification))
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notification_default, context.getString(R.string.permission_mdm_notification_button), pendingIntent).build())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .build();

        NotificationManagerManagement.notify(notificationManager, mdmNotificationId, notification);
    }

    /**
     * Puts the active-policy message in the primary slot with the valid icon, replacing any
     * inactive or warning text posted there. No content intent is set, so tapping it opens
     * nothing.
     */
    public Notification showPrimaryStatusNotification() {
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "policy_client_01")
                .setDefaults(NotificationManager.IMPORTANCE_HIGH)
                .setSmallIcon(R.drawable.ic_stat_notification_valid)
                .setTicker(context.getString(R.string.active_policy_noti))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.active_policy_noti))
                .setContentText(context.getString(R.string.active_policy_msg));

        final Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        NotificationManagerManagement.notify(notificationManager, primaryNotificationId, notification);
        return notification;
    }

    /**
     * Notification access prompt. It follows the hibernation pattern with its own action and
     * strings.
     */
    void showNotificationAccessNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setAction("com.cogosense.action.PERMISSION_NOTIFICATION_ENABLE_ACTION");
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setVisibility(Notification.PRIORITY_HIGH)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.permission_notification_access_notification))
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notification_default, context.getString(R.string.permission_notification_access_notification_button), pendingIntent).build())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .build();

        NotificationManagerManagement.notify(notificationManager, notificationAccessNotificationId, notification);
    }

    /**
     * Physical activity prompt, built the same way as the location prompt, with an explicit
     * ComponentName and getActivity.
     */
    public void showPhysicalActivityNotification() {
        final Intent notificationIntent = new Intent();
        notificationIntent.setComponent(new ComponentName(SessionUtils.getLocaleCode(), CogMainActivity.class.getName()));
        notificationIntent.setAction("com.cogosense.action.PERMISSION_PHYSICAL_ACTIVITY_ACTION");
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);

        final Notification notification = new NotificationCompat.Builder(context, "policy_client_04")
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setVisibility(Notification.PRIORITY_HIGH)
                .setContentTitle(SessionUtils.getDeviceName())
                .setContentText(context.getString(R.string.permission_physical_activity_text))
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notification_default, context.getString(R.string.permission_physical_activity_text_button), pendingIntent).build())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .build();

        NotificationManagerManagement.notify(notificationManager, physicalActivityNotificationId, notification);
    }

    /**
     * Posts a non-clearable update notice on channel 01. The device name fills the ticker, title
     * and text formats.
     */
    public void showAppUpdateNotification() {
        final Intent appUpdateIntent = new Intent(context, CogMainActivity.class);
        appUpdateIntent.setAction("com.aegismobility.action.APP_UPDATE");
        // Uses appUpdateNotificationId as the request code instead of 0, matching
        // hasAppUpdateNotification. FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the
        // same key but replaces its extras with those of this intent.
        final PendingIntent appUpdatePendingIntent = PendingIntentFactory.getActivityWithFlags(context,
                appUpdateNotificationId,
                appUpdateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "policy_client_01")
                .setDefaults(NotificationManager.IMPORTANCE_HIGH)
                .setSmallIcon(R.drawable.ic_stat_notification_default)
                .setTicker(context.getString(R.string.notification_app_update_description, SessionUtils.getDeviceName()))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.notification_app_update_description, SessionUtils.getDeviceName()))
                .setContentText(context.getString(R.string.notification_app_update_message, SessionUtils.getDeviceName()))
                .setContentIntent(appUpdatePendingIntent);

        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        NotificationManagerManagement.notify(notificationManager, appUpdateNotificationId, notification);
    }

    /**
     * Exposes the shared primary slot ID, 1234, so other code can refer to the notification that
     * showPrimaryNotification and the callbacks keep replacing.
     */
    public int getPrimaryNotificationId() {
        return primaryNotificationId;
    }

    /**
     * Callback that replaces the primary notification with the warning_1 strings and the error_1
     * icon. Tapping it opens CogMainActivity.
     */
    @Override
    public void notifyMoving() {

        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "policy_client_01")
                .setDefaults(NotificationManager.IMPORTANCE_HIGH)
                .setSmallIcon(R.drawable.ic_stat_notification_error_1)
                .setTicker(context.getString(R.string.warning_1_alarm_description))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.warning_1_alarm_description))
                .setContentText(context.getString(R.string.warning_1_alarm_message))
                .setContentIntent(pendingIntent);

        final Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        NotificationManagerManagement.notify(notificationManager, primaryNotificationId, notification);

    }

    /**
     * Callback that replaces the primary notification with the warning_2 strings and the error_2
     * icon.
     */
    @Override
    public void notifyNotMoving() {

        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "policy_client_01")
                .setDefaults(NotificationManager.IMPORTANCE_HIGH)
                .setSmallIcon(R.drawable.ic_stat_notification_error_2)
                .setTicker(context.getString(R.string.warning_2_alarm_description))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.warning_2_alarm_description))
                .setContentText(context.getString(R.string.warning_2_alarm_message))
                .setContentIntent(pendingIntent);

        final Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        NotificationManagerManagement.notify(notificationManager, primaryNotificationId, notification);

    }

    /**
     * Callback that replaces the primary notification with the warning_3 strings and the plain
     * error icon.
     */
    @Override
    public void notifyPaused() {

        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "policy_client_01")
                .setDefaults(NotificationManager.IMPORTANCE_HIGH)
                .setSmallIcon(R.drawable.ic_stat_notification_error)
                .setTicker(context.getString(R.string.warning_3_alarm_description))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.warning_3_alarm_description))
                .setContentText(context.getString(R.string.warning_3_alarm_message))
                .setContentIntent(pendingIntent);

        final Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        NotificationManagerManagement.notify(notificationManager, primaryNotificationId, notification);

    }

    /**
     * Callback that replaces the primary notification with the warning_4 strings and the error_4
     * icon.
     */
    @Override
    public void notifyResumed() {

        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntentFactory.getActivity(context, 0, notificationIntent);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "policy_client_01")
                .setDefaults(NotificationManager.IMPORTANCE_HIGH)
                .setSmallIcon(R.drawable.ic_stat_notification_error_4)
                .setTicker(context.getString(R.string.warning_4_alarm_description))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.warning_4_alarm_description))
                .setContentText(context.getString(R.string.warning_4_alarm_message))
                .setContentIntent(pendingIntent);

        final Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        NotificationManagerManagement.notify(notificationManager, primaryNotificationId, notification);

    }

    /**
     * The result is true only if no channel the app has registered is set to IMPORTANCE_NONE.
     * Because of the &=, one blocked channel keeps the result false for the rest of the loop. An
     * empty channel list gives true. Below O there are no channels, so true is returned.
     */
    public boolean areAllChannelsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean allEnabled = true;
            // Covers every channel of the app, including 03 and 05, not only the ones the show
            // methods post to.
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                allEnabled &= (channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
            }
            return allEnabled;
        } else {
            return true;
        }
    }

    /**
     * Both branches return the app-wide switch, so the answer does not depend on the SDK version
     * or on any channel's importance.
     */
    public boolean isNotificationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return notificationManager.areNotificationsEnabled();
        } else {
            return notificationManager.areNotificationsEnabled();
        }
    }

    /**
     * Each cancel method removes by the same ID its show method posts under. Cancelling an ID that
     * is not showing has no effect.
     */
    void cancelDefaultNotification() {
        notificationManager.cancel(defaultNotificationId);
    }

    /**
     * Removes the hibernation prompt by hibernationNotificationId.
     */
    public void cancelHibernationNotification() {
        notificationManager.cancel(hibernationNotificationId);
    }

    /**
     * Removes the date notification by dateNotificationId.
     */
    void cancelDateNotification() {
        notificationManager.cancel(dateNotificationId);
    }

    /**
     * Removes the battery prompt.
     */
    public void cancelBatteryNotification() {
        notificationManager.cancel(batteryNotificationId);
    }

    /**
     * Removes the bluetooth prompt.
     */
    public void cancelBluetoothNotification() {
        notificationManager.cancel(bluetoothNotificationId);
    }

    /**
     * Removes the call permission prompt.
     */
    public void cancelCallNotification() {
        notificationManager.cancel(callNotificationId);
    }

    /**
     * Removes the overlay prompt.
     */
    public void cancelOverlayNotification() {
        notificationManager.cancel(overlayNotificationId);
    }

    /**
     * Removes the exact alarm prompt.
     */
    public void cancelExactAlarmNotification() {
        notificationManager.cancel(exactAlarmNotificationId);
    }

    /**
     * Removes the secondary notification by ID 4321.
     */
    public void cancelSecondaryNotification() {
        notificationManager.cancel(secondaryNotificationId);
    }

    /**
     * Removes the location prompt.
     */
    public void cancelLocationNotification() {
        notificationManager.cancel(locationNotificationId);
    }

    /**
     * Removes the MDM prompt.
     */
    public void cancelMdmNotification() {
        notificationManager.cancel(mdmNotificationId);
    }

    /**
     * Removes the notification access prompt.
     */
    public void cancelNotificationAccessNotification() {
        notificationManager.cancel(notificationAccessNotificationId);
    }

    /**
     * Removes the physical activity prompt.
     */
    public void cancelPhysicalActivityNotification() {
        notificationManager.cancel(physicalActivityNotificationId);
    }

    /**
     * Removes the app update notice. Its PendingIntent is left in place, and
     * hasAppUpdateNotification probes for that PendingIntent.
     */
    public void cancelAppUpdateNotification() {
        notificationManager.cancel(appUpdateNotificationId);
    }

    /**
     * Same action-less probe as hasSecondaryNotification, with hibernationNotificationId as the
     * request code.
     */
    public boolean hasHibernationNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                hibernationNotificationId,
                notificationIntent,
                0x20000000);

        return o != null;
    }

    /**
     * Same probe, keyed by batteryNotificationId.
     */
    public boolean hasBatteryNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                batteryNotificationId,
                notificationIntent,
                0x20000000);

        return o != null;
    }

    /**
     * Same probe, keyed by bluetoothNotificationId.
     */
    public boolean hasBluetoothNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                bluetoothNotificationId,
                notificationIntent,
                0x20000000);

        return o != null;
    }

    /**
     * Same probe, keyed by callNotificationId.
     */
    public boolean hasCallNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                callNotificationId,
                notificationIntent,
                0x20000000);

        return o != null;
    }

    /**
     * Same probe, keyed by overlayNotificationId.
     */
    public boolean hasOverlayNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                overlayNotificationId,
                notificationIntent,
                0x20000000);

        return o != null;
    }

    /**
     * Same probe, keyed by exactAlarmNotificationId.
     */
    public boolean hasExactAlarmNotification() {
        final Intent notificationIntent = new Intent(context, CogMainActivity.class);
        final PendingIntent o = PendingIntentFactory.getActivityWithFlags(context,
                exactAlarmNotificationId,
                notificationIntent,
                0x20000000);

        return o != null;
    }
}
