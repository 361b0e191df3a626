/*
 * Robolectric tests of the settings screen. Each test starts the main activity with its required
 * permissions granted, stores a provisioned state, moves the ViewPager to index 2 and finds the
 * ContainerFragment whose child fragment manager holds the page being shown. Tests click
 * preferences, hand permission and activity results back by hand, and read the results through
 * PersistedValue keys. The recreated helper rebuilds the activity as the system would and returns
 * the rebuilt child page, so restored filter pages can be checked too. After each test, stop sets
 * the keys the tests change back to their defaults.
 */
package com.drarotec.policy.screen;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.ANSWER_PHONE_CALLS;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.registry.PersistedValue;
import app.registry.RegistryListener;
import json.JsonArray;

import com.drarotec.policy.PlayServicesOnDevice;
import com.drarotec.policy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Adds the PlayServicesOnDevice shadow and has Robolectric instrument
 * com.google.android.gms.common, so that shadow can apply to classes in that package.
 */
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentTest {

    /** One picked phone row, as the contacts provider answers a pick. */
    public static class PickedPhone extends QueryOnlyProvider {
        /**
         * Every query answers with the same single row, whatever its URI, projection or selection,
         * so any URI under the registered authority reads as this one contact.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The column names are the contacts provider's own: data1 holds the number, data2 its
            // type, and the photo column is left null.
            MatrixCursor row = new MatrixCursor(new String[]{"data1", "data2", "display_name", "photo_uri", "contact_id"});
            // The formatted number is stored as +15550102000, as
            // aPickedContactIsStoredAndAnEmptyPickIsRefused checks, so formatting is stripped on
            // the way in.
            row.addRow(new Object[]{"+1 (555) 010-2000", "2", "Ada Lovelace", null, "7"});
            return row;
        }
    }

    /** A provider that only answers queries. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports a successful start, which lets
            // buildContentProvider(...).create finish registering the provider.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are no-ops: insert returns no URI, and delete and update report zero rows, so the
         * screen cannot change the row a subclass serves.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Replaced each time recreated runs, so tests must read it again rather than keep an older
     * reference.
     */
    private CogMainActivity activity;
    /**
     * Set by findContainer; top reads the page being shown through this fragment's child manager.
     */
    private ContainerFragment container;

    @Before
    public void openSettings() {
        // A provisioned device whose required permissions are held asks for nothing at start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION,
                ACTIVITY_RECOGNITION, READ_PHONE_STATE, CALL_PHONE, ANSWER_PHONE_CALLS, POST_NOTIFICATIONS);
        activity = CogMainActivityTest.start();
        // The provisioned state is stored before the pager moves to index 2, so that page is built
        // with it already set.
        new PersistedValue("provisionedState", 0).set(2);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(2);
        findContainer();
    }

    private void findContainer() {
        // Idling first lets pending fragment transactions commit, so the pager's pages are
        // attached before the search.
        idle();
        // If several ContainerFragments are listed, the last one wins.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof ContainerFragment) {
                container = (ContainerFragment) page;
            }
        }
    }

    /** The page of this kind that the system re-created with the screen, after a rotation say. */
    private <T extends Fragment> T recreated(Class<T> kind) {
        // CogMainActivityTest.screen is the activity controller; recreate destroys the activity
        // and builds a new one from its saved state.
        activity = CogMainActivityTest.screen.recreate().get();
        findContainer();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // Pages that are not added are skipped, since a page left behind by the recreation has
            // no live children to search.
            if (!page.isAdded()) {
                continue;
            }
            // Returns the first child of the requested class in any added page; isInstance guards
            // the unchecked cast.
            for (Fragment child : page.getChildFragmentManager().getFragments()) {
                if (kind.isInstance(child)) {
                    return (T) child;
                }
            }
        }
        // Null when no added page holds such a child, so a caller that uses the result at once
        // fails with a NullPointerException.
        return null;
    }

    @After
    public void stop() {
        // The activity is torn down first; then MCME goes back to off and both filter lists go
        // back to empty.
        new CogMainActivityTest().stop();
        // the registry outlives each test's application
        new PersistedValue("MCME", false).set(false);
        new PersistedValue("AcornDialFilter", "[]").set("[]");
        new PersistedValue("AcornPackageFilter", "[]").set("[]");
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Fragment> T top() {
        idle();
        // The cast is unchecked, so if the page shown is not the type the caller expects, the
        // caller's assignment throws a ClassCastException.
        return (T) container.getChildFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void aToggleWritesItsKeyAndTheEngineHearsIt() {
        PreferenceFragment settings = top();
        // A one-element array lets the anonymous listener keep a count, since a captured local
        // variable must be effectively final.
        int[] heard = {0};
        new PersistedValue("MCME", false).addListener(new RegistryListener() {
            @Override
            public void onNotify() {
                heard[0]++;
            }
        });

        // The first click turns MCME on: the stored key flips, the listener hears it exactly once,
        // and PWLE becomes enabled because its enabled state follows MCME.
        settings.findPreference("MCME").performClick();
        assertTrue(new PersistedValue("MCME", false).getBoolean());
        assertEquals(1, heard[0]);
        assertTrue(settings.findPreference("PWLE").isEnabled());

        settings.findPreference("MCME").performClick();
        // The default of true here means a false result can only come from the stored value, never
        // from a missing key.
        assertFalse(new PersistedValue("MCME", true).getBoolean());
        assertFalse(settings.findPreference("PWLE").isEnabled());
    }

    @Test
    public void aDeniedPermissionTurnsTheSwitchBackOff() {
        PreferenceFragment settings = top();
        SwitchPreferenceCompat autoReply = settings.findPreference("PDARE");
        // Switching PDARE on asks for SEND_SMS alone before anything is stored.
        autoReply.performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{android.Manifest.permission.SEND_SMS}, asked);

        // The request code is the one the activity used, and a grant result of -1 is
        // PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[]{-1});
        assertFalse(autoReply.isChecked());
        // Read with a default of true, so the false shows that the refusal wrote the key off.
        assertFalse(new PersistedValue("PDARE", true).getBoolean());
        assertFalse(settings.findPreference("PDARLE").isEnabled());
    }

    @Test
    public void aRefusedWhitelistSwitchShowsItsKeyOff() {
        PreferenceFragment settings = top();
        settings.findPreference("MCME").performClick();
        // MCME is on, which enables PWLE, and the phone permissions are withdrawn, so clicking the
        // whitelist switch must ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_PHONE_STATE, CALL_PHONE, ANSWER_PHONE_CALLS);
        SwitchPreferenceCompat whitelist = settings.findPreference("PWLE");

        whitelist.performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // One denied result for each of the three requested permissions.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[]{-1, -1, -1});
        // Idling lets any posted change to the switch run before the checks.
        idle();

        assertFalse(new PersistedValue("PWLE", true).getBoolean());
        assertFalse("the switch shows the stored key", whitelist.isChecked());
    }

    @Test
    public void aPickedContactIsStoredAndAnEmptyPickIsRefused() throws Exception {
        // Registers PickedPhone under the test.contacts authority, so the result URI below
        // resolves to its row.
        Robolectric.buildContentProvider(PickedPhone.class).create("test.contacts");
        PreferenceFragment settings = top();
        // Clicking AcornCallFilter puts a ContactFilterFragment into the container, which top
        // returns.
        settings.findPreference("AcornCallFilter").performClick();
        ContactFilterFragment contacts = top();

        // The first result carries a data URI and adds the contact read from PickedPhone; the
        // second carries none, and the check of one stored entry shows it adds nothing.
        contacts.onActivityResult(1007, -1, new Intent().setData(Uri.parse("content://test.contacts/data/7")));
        contacts.onActivityResult(1007, -1, new Intent());
        // The stored list is read only after back leaves the filter page.
        activity.onBackPressed();

        JsonArray stored = new JsonArray(new PersistedValue("AcornCallFilter", "[]").getString());
        assertEquals(1, stored.length());
        assertEquals("+15550102000", stored.getJsonObject(0).getString("number"));
        assertEquals("Ada Lovelace", stored.getJsonObject(0).getJsonObject("name").getString("displayName"));
    }

    @Test
    public void filterPagesThatTheSystemRecreatedStillStoreTheirLists() throws Exception {
        Robolectric.buildContentProvider(PickedPhone.class).create("test.contacts");
        PreferenceFragment settings = top();
        // The top call idles so the dial filter page is in place before the activity is rebuilt.
        settings.findPreference("AcornDialFilter").performClick();
        top();
        ContactFilterFragment contacts = recreated(ContactFilterFragment.class);
        contacts.onActivityResult(1007, -1, new Intent().setData(Uri.parse("content://test.contacts/data/7")));
        ((ContainerFragment) contacts.getParentFragment()).submit();
        assertEquals(1, new JsonArray(new PersistedValue("AcornDialFilter", "[]").getString()).length());

        // Seeds one stored app entry, so the restored picker starts with a list it must write
        // back.
        String apps = "[{\"appName\":\"Maps\",\"bundleId\":\"com.example.maps\",\"iconFileName\":\"maps\"}]";
        new PersistedValue("AcornPackageFilter", "[]").set(apps);
        settings = top();
        settings.findPreference("AcornPackageFilter").performClick();
        AppFilterFragment filter = top();
        // menu_replace on the app filter opens the CogFilteredAppDndFragment picker, which the
        // recreation below rebuilds.
        filter.onOptionsItemSelected(new RoboMenuItem(R.id.menu_replace));
        top();
        ContainerFragment restored = (ContainerFragment) recreated(CogFilteredAppDndFragment.class).getParentFragment();
        // submit runs twice, with the looper idled in between, and the seeded entry must still
        // come first in the stored list afterwards.
        restored.submit();
        idle();
        restored.submit();
        JsonArray stored = new JsonArray(new PersistedValue("AcornPackageFilter", "[]").getString());
        assertEquals("com.example.maps", stored.getJsonObject(0).getString("bundleId"));
    }

    @Test
    public void anAppSelectedInTheAppFilterIsStored() throws Exception {
        // Installs a package labeled Maps in the shadow package manager, so the picker has a row
        // for it.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(activity.getPackageManager()).installPackage(maps);

        PreferenceFragment settings = top();
        settings.findPreference("AcornPackageFilter").performClick();
        AppFilterFragment filter = top();
        MenuItem replace = new RoboMenuItem(R.id.menu_replace);
        filter.onOptionsItemSelected(replace);
        CogFilteredAppDndFragment picker = top();
        RecyclerView list = (RecyclerView) picker.getView();
        // A RecyclerView creates no rows until it is measured and laid out; 1000 by 2000 pixels
        // gives it room to bind its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        // Ticks the checkbox of each row whose label reads Maps.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            if (((AppListAdapter.AppViewHolder) row).labelView.getText().toString().equals("Maps")) {
                ((AppListAdapter.AppViewHolder) row).checkBox.performClick();
            }
        }

        // The first back leaves the picker and the second leaves the app filter; the idle between
        // them lets the first pop finish.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();

        JsonArray stored = new JsonArray(new PersistedValue("AcornPackageFilter", "[]").getString());
        assertEquals(1, stored.length());
        assertEquals("com.example.maps", stored.getJsonObject(0).getString("bundleId"));
    }
}
