/*
 * Robolectric tests of CogNotificationService and its Listener, feeding StatusBarNotifications
 * straight into onNotificationPosted. The first test collects the call and text local broadcasts
 * that the listener derives from posted notifications. The second checks which active
 * notifications the listener clears between requestListenerRebind and requestListenerUnbind, and
 * how the allowlist changes that. Its steps run in a fixed order: connect the listener, request
 * the rebind, then post, reset and unbind.
 */
package com.drarotec.policy.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class CogNotificationServiceTest {
    private Application app;
    private CogNotificationService.Listener listener;
    /**
     * Each broadcast heard is stored as the action suffix, the calling address and the originating
     * address, joined by spaces.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        CogApplication.startMinimalAcorn(app);
        listener = Robolectric.buildService(CogNotificationService.Listener.class).create().get();
        IntentFilter filter = new IntentFilter("com.cogosense.policy.NOTIFY_CALL_IN");
        filter.addAction("com.cogosense.policy.NOTIFY_TEXT_IN");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(21) drops the 21-character "com.cogosense.policy." prefix, leaving for
                // example NOTIFY_CALL_IN; both extras are read under the NOTIFY_CALL_IN key
                // prefix, for text broadcasts too.
                heard.add(intent.getAction().substring(21) + " "
                        + intent.getStringExtra("com.cogosense.policy.NOTIFY_CALL_IN.callingAddress") + " "
                        + intent.getStringExtra("com.cogosense.policy.NOTIFY_CALL_IN.originatingAddress"));
            }
        }, filter);
    }

    private StatusBarNotification posted(String packageName, String category, String title) {
        Notification notification = new Notification.Builder(app, "any").setContentTitle(title).setCategory(category).build();
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
        listener.onNotificationPosted(sbn);
        // Local broadcasts are delivered through the main looper, so it is idled before the caller
        // looks at heard.
        shadowOf(Looper.getMainLooper()).idle();
        return sbn;
    }

    @Test
    public void callAndTextNotificationsBecomeLocalBroadcasts() {
        posted("com.android.phone", null, "+1 (555) 010-0199");
        posted("com.example.chat", Notification.CATEGORY_MESSAGE, "Team (3)");
        posted("com.example.chat", Notification.CATEGORY_MESSAGE, "Team (3)");
        posted("com.example.chat", Notification.CATEGORY_MESSAGE, "+1 555-0101");
        // By the expected list, the phone title is reduced to its plus sign and digits, and the
        // repeated "Team (3)" message gives a single broadcast with the count removed. The
        // call-category post from the chat package gives no broadcast.
        posted("com.example.chat", Notification.CATEGORY_CALL, "Alice");

        assertEquals("[NOTIFY_CALL_IN +15550100199 null, NOTIFY_TEXT_IN null Team , NOTIFY_TEXT_IN null +15550101]",
                heard.toString());
    }

    @Test
    public void whileDrivingNotificationsOfOtherAppsAreCleared() {
        CogNotificationService notifications = new CogNotificationService(app);
        listener.onListenerConnected();
        notifications.requestListenerRebind();
        // posted() only calls onNotificationPosted, so the active count below tracks this entry
        // with id 7 alone.
        shadowOf(listener).addActiveNotification("com.example.game", 7, new Notification());

        posted(app.getPackageName(), null, "own");
        // A notification from the app's own package leaves the game's notification in place.
        assertEquals(1, listener.getActiveNotifications().length);
        notifications.allowPackage("com.example.game");
        posted("com.example.game", null, "allowed");
        assertEquals(1, listener.getActiveNotifications().length);

        notifications.resetAllowlist();
        posted("com.example.game", null, "blocked");
        // With the allowlist reset, a post from the game package clears its active notification,
        // leaving none.
        assertEquals(0, listener.getActiveNotifications().length);

        notifications.requestListenerUnbind();
        shadowOf(listener).addActiveNotification("com.example.game", 8, new Notification());
        posted("com.example.game", null, "after the drive");
        // After the unbind request, posts no longer clear anything, so the newly added entry
        // stays.
        assertEquals(1, listener.getActiveNotifications().length);
    }
}
