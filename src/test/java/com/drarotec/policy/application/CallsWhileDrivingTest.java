/*
 * Runs one ringing call end to end while driving. The phone reports ringing, the dialer posts a
 * notification titled with the caller's number, and the notification listener receives it; the
 * policy service must then end the call and text the caller. A shadow counts ended calls, and a
 * query-only contacts provider knows 5550002 as a mobile number. The test runs the main looper
 * until the SMS shadow holds a sent text, then checks the text's address and the end count.
 */
package com.drarotec.policy.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import acorn.core.SessionUtils;
import app.messages.TriStateFlag;
import app.registry.PersistedValue;
import com.drarotec.policy.screen.PreferenceFragmentTest;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * A call that rings while driving, from the telephony callback and the dialer's notification that
 * the program hears to the policy service's answer. Its own class: the device state monitor is a
 * singleton that keeps the first test's telephony service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class, shadows = CallsWhileDrivingTest.EndedCalls.class)
public class CallsWhileDrivingTest {

    /** Counts the calls that the app ends; Robolectric's telecom service keeps no record. */
    @Implements(TelecomManager.class)
    public static class EndedCalls extends ShadowTelecomManager {
        /**
         * Static, so the count holds across shadow instances, and volatile for reads from the test
         * thread; it is never reset, so the expected count of 1 depends on this class having its
         * single test.
         */
        static volatile int ended;

        @Override
        @Implementation
        public boolean endCall() {
            ended++;
            // Reports success, as the real service does when a call ends.
            return true;
        }
    }

    /** The device's contacts, where 5550002 is a mobile number. */
    public static class Contacts extends PreferenceFragmentTest.QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "display_name", "type"});
            // The number is the URI's last path segment; any other number gets an empty cursor,
            // meaning no matching contact.
            if (uri.getLastPathSegment().equals("5550002")) {
                rows.addRow(new Object[]{1, "Bob", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
            }
            return rows;
        }
    }

    @Test
    public void aMobileCallerNotOnTheListIsEndedAndGetsTheAutoReply() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS, Manifest.permission.ANSWER_PHONE_CALLS);
        // Registered under the contacts authority, so the app's contact lookups reach this
        // provider.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        CogApplication.startMinimalAcorn(app);
        // MCME ends the calls that the policy restricts; PDARE answers them with a text.
        new PersistedValue("MCME", false).set(true);
        new PersistedValue("PDARE", false).set(true);
        ServiceController<AgsService> ags = Robolectric.buildService(AgsService.class).create();
        SessionUtils.markProvisioned();
        // The user gave the app notification access in the system settings.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, CogNotificationService.Listener.class).flattenToString());
        // Sets the driving state to YES, the condition under which the call arrives.
        new PersistedValue("drivingState", 0).set(TriStateFlag.YES.getValue());

        // Telephony must already report ringing when the dialer notification arrives.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The title carries the number as 555-0002 with a dash, while the reply address asserted
        // below is 5550002 without it.
        Notification ringing = new Notification.Builder(app, "calls").setContentTitle("555-0002").build();
        // Posted as if from the com.android.phone package, with the current user, as the system
        // would deliver it.
        Robolectric.buildService(CogNotificationService.Listener.class).create().get().onNotificationPosted(
                new StatusBarNotification("com.android.phone", null, 1, null, 0, 0, ringing, Process.myUserHandle(), null, 0));

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Ten seconds of wall-clock time at most; each round advances the main looper 100 ms so
        // delayed work can run, and the assertion fails with "no auto reply" once the limit
        // passes.
        long end = System.currentTimeMillis() + 10000;
        while (sms.getLastSentTextMessageParams() == null) {
            assertTrue("no auto reply", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("5550002", sms.getLastSentTextMessageParams().getDestinationAddress());
        // Exactly one endCall must have reached the shadow.
        assertEquals(1, EndedCalls.ended);
        // Destroyed only here; a failed assertion above skips it.
        ags.destroy();
    }
}
