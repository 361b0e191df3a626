/*
 * Drives the diagnostic screen that lists and edits registry keys through its views, as a user
 * would. Each test initialises the engine, takes the registry singleton, seeds a key and builds
 * the activity. It then clicks list rows and buttons: select a row, edit, type, save; add a key of
 * a chosen type; delete. The assertions read the registry directly and the list adapter's items.
 * They check that saved and added values arrive, that input which does not parse leaves the
 * registry unchanged, and that the main menu leads to this screen.
 */
package com.drarotec.pc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import acorn.core.AcornManager;
import app.registry.Registry;

import com.drarotec.policy.R;
import com.drarotec.policy.application.AgsService;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.screen.CogMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AcoDiagnosticActivityTest {

    /**
     * The registry singleton that the screen reads and writes; tests seed and check keys here
     * without going through the views.
     */
    private Registry reg;

    @Before
    public void start() {
        AcornManager.init(RuntimeEnvironment.getApplication());
        reg = Registry.getInstance();
    }

    /**
     * Collects the adapter's items in order; the items are the key strings, so callers can use
     * contains and indexOf with a key.
     */
    private static List<Object> keys(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<Object> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            keys.add(adapter.getItem(i));
        }
        return keys;
    }

    /** Taps the key's row in the list. */
    private static void select(Activity activity, String key) {
        ListView list = activity.findViewById(android.R.id.list);
        // The key must be listed: indexOf returns -1 otherwise, and the row lookup below has no
        // valid position.
        int row = keys(activity).indexOf(key);
        // performItemClick needs a row view, so one is built from the adapter with no view to
        // recycle.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    @Config(application = CogApplication.class)
    public void theMainMenuOpensTheScreenListingTheRegistryKeys() {
        // A boolean key is seeded before the main screen starts, so it can be found later in the
        // diagnostic list.
        reg.putBoolean("MDIE", true);
        AgsService service = Robolectric.buildService(AgsService.class).create().get();
        // The main screen binds the policy service when it starts, so Robolectric is given this
        // created service's binder for that component.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AgsService.class), service.onBind(null));
        CogMainActivity main = Robolectric.buildActivity(CogMainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.diagnostics_menu);
        // The menu click only records a started intent; that intent is used to build the
        // diagnostic activity, so whatever it carries reaches the screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AcoDiagnosticActivity.class.getName(), started.getComponent().getClassName());

        Activity diag = Robolectric.buildActivity(AcoDiagnosticActivity.class, started).setup().get();
        assertTrue(keys(diag).contains("MDIE"));
    }

    @Test
    public void editingAValueSavesItToTheRegistry() {
        reg.putInt("diagLevel", 5);
        Activity diag = Robolectric.buildActivity(AcoDiagnosticActivity.class).setup().get();
        select(diag, "diagLevel");
        // The detail line is formatted from a string resource, so the expected text is built from
        // the same resource with "5".
        assertEquals(diag.getString(R.string.act_reg_regDetailValue, "5"),
                ((TextView) diag.findViewById(R.id.regDetailValue)).getText().toString());

        diag.findViewById(R.id.edit_reg_id).performClick();
        // Edit mode fills the value field with the current value.
        assertEquals("5", ((EditText) diag.findViewById(R.id.edit_value)).getText().toString());
        type(diag, R.id.edit_value, "9");
        diag.findViewById(R.id.save_reg_item).performClick();
        assertEquals(Integer.valueOf(9), reg.getInteger("diagLevel"));
        // After a save, the list is on screen again.
        assertTrue(diag.findViewById(android.R.id.list).isShown());
    }

    @Test
    public void addingANewIntEntryPutsItInTheRegistryAndTheList() {
        Activity diag = Robolectric.buildActivity(AcoDiagnosticActivity.class).setup().get();
        diag.findViewById(R.id.add_key_id).performClick();
        type(diag, R.id.edit_key, "diagCount");
        // Picks the int type for the new key, so the typed "12" is stored as Integer 12.
        diag.findViewById(R.id.new_entry_int).performClick();
        type(diag, R.id.edit_value, "12");
        diag.findViewById(R.id.save_reg_item).performClick();

        assertEquals(Integer.valueOf(12), reg.getInteger("diagCount"));
        assertTrue(keys(diag).contains("diagCount"));
    }

    @Test
    public void aValueThatDoesNotParseAsItsTypeIsNotStored() {
        reg.putInt("diagLevel", 5);
        Activity diag = Robolectric.buildActivity(AcoDiagnosticActivity.class).setup().get();
        select(diag, "diagLevel");
        diag.findViewById(R.id.edit_reg_id).performClick();
        // "1.5" does not parse as an int, so the save must leave 5 in place.
        type(diag, R.id.edit_value, "1.5");
        diag.findViewById(R.id.save_reg_item).performClick();
        assertEquals(Integer.valueOf(5), reg.getInteger("diagLevel"));

        diag.findViewById(R.id.add_key_id).performClick();
        type(diag, R.id.edit_key, "diagSince");
        diag.findViewById(R.id.new_entry_long).performClick();
        // "abc" does not parse as a long, so the new key must not be created at all.
        type(diag, R.id.edit_value, "abc");
        diag.findViewById(R.id.save_reg_item).performClick();
        assertFalse(reg.contains("diagSince"));
    }

    @Test
    public void deletingAKeyRemovesItAndSaysSo() {
        reg.putString("diagName", "x");
        Activity diag = Robolectric.buildActivity(AcoDiagnosticActivity.class).setup().get();
        select(diag, "diagName");
        diag.findViewById(R.id.del_reg_id).performClick();

        assertFalse(reg.contains("diagName"));
        // The toast text is the delete-confirmation resource formatted with the key name.
        assertEquals(diag.getString(R.string.act_reg_deleteOk, "diagName"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterRecreationSelectingAKeyLeavesNoListOnScreen() {
        reg.putInt("diagLevel", 5);
        ActivityController<AcoDiagnosticActivity> controller = Robolectric.buildActivity(AcoDiagnosticActivity.class).setup();
        controller.recreate();
        // After recreate, the controller returns the new activity instance, and that instance is
        // the one used from here on.
        Activity diag = controller.get();
        select(diag, "diagLevel");

        // On the recreated screen, tapping a row must leave the list hidden.
        assertFalse(diag.findViewById(android.R.id.list).isShown());
    }
}
