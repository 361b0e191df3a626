/*
 * Checks PermissionManager's mapping from permission types to Android permissions per API level,
 * and its request flow against a plain Robolectric activity. Requests are observed through the
 * activity shadow's last requested permissions. Answers are fed back by calling
 * onRequestPermissionsResult with REQUEST_PERMISSIONS and grant codes, where 0 means granted and
 * -1 denied. Every outcome reaches the shared callback, which appends it to results, so a test
 * reads the order and number of answers from that list.
 */
package com.drarotec.policy.permissions;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.ANSWER_PHONE_CALLS;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.SEND_SMS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;

import acorn.core.AcornManager;
import app.registry.PersistedValue;

import com.drarotec.policy.permissions.PermissionManager.FeatureType;
import com.drarotec.policy.permissions.PermissionManager.PermissionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    /**
     * Every callback answer, appended in order; an empty list means no answer has been given yet.
     */
    private final List<Boolean> results = new ArrayList<>();
    private final PermissionManager.PermissionCallback callback = new PermissionManager.PermissionCallback() {
        @Override
        protected void onResult(boolean granted) {
            results.add(granted);
        }
    };
    private Activity activity;

    @Before
    public void start() {
        // Initialised with the application before each test, then a bare activity is set up for
        // requests to go through.
        AcornManager.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String[] lastRequested() {
        // The permissions in the most recent request the activity shadow recorded; the result
        // stays the same until another request is made.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void stepsFollowTheAndroidVersion() {
        // p, q and r are API levels 28, 29 and 30.
        int p = Build.VERSION_CODES.P, q = Build.VERSION_CODES.Q, r = Build.VERSION_CODES.R;
        assertEquals(asList(ACCESS_FINE_LOCATION), PermissionManager.permissionsFor(PermissionType.LocationFine, p));
        // Only at Q does fine location also ask for background location; at P and R it asks for
        // fine location alone.
        assertEquals(asList(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION), PermissionManager.permissionsFor(PermissionType.LocationFine, q));
        assertEquals(asList(ACCESS_FINE_LOCATION), PermissionManager.permissionsFor(PermissionType.LocationFine, r));
        assertEquals(asList(ACCESS_FINE_LOCATION), PermissionManager.permissionsFor(PermissionType.LocationBackground, p));
        // ACTIVITY_RECOGNITION is a runtime permission only from Q on, so below Q vehicle movement
        // asks for nothing.
        assertEquals(Collections.emptyList(), PermissionManager.permissionsFor(PermissionType.DetectVehicleMovement, p));
        assertEquals(asList(ACTIVITY_RECOGNITION), PermissionManager.permissionsFor(PermissionType.DetectVehicleMovement, q));
        assertEquals(asList(ACCESS_FINE_LOCATION), PermissionManager.permissionsFor(PermissionType.Bluetooth, r));
        // At S the cogoB type asks for Bluetooth scan and connect before fine location.
        assertEquals(asList(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION),
                PermissionManager.permissionsFor(PermissionType.cogoB, Build.VERSION_CODES.S));
        // POST_NOTIFICATIONS exists only from TIRAMISU on, so at S notifications ask for nothing.
        assertEquals(Collections.emptyList(), PermissionManager.permissionsFor(PermissionType.Notifications, Build.VERSION_CODES.S));
        assertEquals(asList(POST_NOTIFICATIONS), PermissionManager.permissionsFor(PermissionType.Notifications, Build.VERSION_CODES.TIRAMISU));
        assertEquals(asList(READ_PHONE_STATE, CALL_PHONE), PermissionManager.permissionsFor(PermissionType.Phone, Build.VERSION_CODES.N));
        // ANSWER_PHONE_CALLS joins the phone set from O on.
        assertEquals(asList(READ_PHONE_STATE, CALL_PHONE, ANSWER_PHONE_CALLS), PermissionManager.permissionsFor(PermissionType.Phone, Build.VERSION_CODES.O));
    }

    @Test
    public void aDenialReportsFalseAndAHeldPermissionIsNotAskedAgain() {
        PermissionManager manager = new PermissionManager(activity);
        // Contacts asks for read and write together in one request.
        manager.requestPermission(PermissionType.Contacts, callback);
        assertTrue(manager.isRequesting());
        assertArrayEquals(new String[]{READ_CONTACTS, WRITE_CONTACTS}, lastRequested());
        // Both denied (-1, -1): the callback gets a single false and the request ends.
        manager.onRequestPermissionsResult(PermissionManager.REQUEST_PERMISSIONS, lastRequested(), new int[]{-1, -1});
        assertEquals(asList(false), results);
        assertFalse(manager.isRequesting());
        assertFalse(manager.hasContactsPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        // With both permissions held, true comes at once and no request is left open.
        manager.requestPermission(PermissionType.Contacts, callback);
        assertFalse(manager.isRequesting());
        assertEquals(asList(false, true), results);

        // A manager built without an activity answers false straight away.
        new PermissionManager().requestPermission(PermissionType.Sms, callback);
        assertEquals("without an activity nothing can be asked", asList(false, true, false), results);
    }

    @Test
    public void fineLocationGoesOnToBackgroundAndStoresTheOutcome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        PermissionManager manager = new PermissionManager(activity);
        // Fine location is already held, so the request goes straight to the background step and
        // no answer is given yet.
        manager.requestPermission(PermissionType.LocationFine, callback);
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, lastRequested());
        assertTrue(results.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        // A grant (0) for background ends the chain with true and stores it under
        // permissionLocationBackground.
        manager.onRequestPermissionsResult(PermissionManager.REQUEST_PERMISSIONS, lastRequested(), new int[]{0});
        assertEquals(asList(true), results);
        assertTrue(new PersistedValue("permissionLocationBackground", false).getBoolean());
    }

    @Test
    public void aFeatureStopsAtItsFirstDenial() {
        PermissionManager manager = new PermissionManager(activity);
        // AutoSmsReply asks for SEND_SMS first.
        manager.requestFeature(FeatureType.AutoSmsReply, callback);
        assertArrayEquals(new String[]{SEND_SMS}, lastRequested());
        // A denial ends the feature with one false; the last request is still SEND_SMS, so no
        // later step was asked.
        manager.onRequestPermissionsResult(PermissionManager.REQUEST_PERMISSIONS, lastRequested(), new int[]{-1});
        assertEquals(asList(false), results);
        assertFalse("the phone step is never asked", manager.isRequesting());
        assertArrayEquals(new String[]{SEND_SMS}, lastRequested());
    }
}
