/*
 * Opens each onboarding wizard directly at a page and fills it as a user would, then checks what
 * lands in the app registry and how many activation broadcasts went out. start seeds every key a
 * wizard could write with "earlier", so "earlier" afterwards means the key was untouched and null
 * means it was removed. Buttons are found by label through a recursive view search. Every press
 * idles the main looper so click handlers finish before the asserts. The activations counter lives
 * on the test instance and is checked by assertActivated, which expects exactly one broadcast per
 * finished wizard.
 */
package com.drarotec.policy.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.activation.ActivationHelper;
import app.registry.Registry;

import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.screen.CogMainActivity;

import identity.TenantInfo;
import identity.TenantLookup;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Each enrollment wizard filled as a user fills it: its registry keys and the activation broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class OnboardWizardsTest {
    private Application app;
    private int activations;
    /**
     * Six hex characters from a random UUID; the manual test drops the first one to make a
     * too-short code.
     */
    private final String code = UUID.randomUUID().toString().substring(0, 6);
    private final String email = "driver." + code + "@example.com";

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Runs before any registry call below.
        CogApplication.startMinimalAcorn(app);
        core.Registry.getInstance().saveParams(null);
        // Counts START_PUSH_ACTIVATION broadcasts sent through LocalBroadcastManager; each
        // completed wizard is expected to send one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activations++;
            }
        }, new IntentFilter("com.cogosense.action.START_PUSH_ACTIVATION"));
        // Seeding each key with "earlier" lets a test tell a value the wizard kept, one it wrote,
        // and one it removed (null).
        for (String key : new String[] {"email", "telno", "code", "deviceid", "aatenant", "accountid", "token"}) {
            Registry.getInstance().putString(key, "earlier");
        }
    }

    /**
     * Builds and resumes the wizard, switches its ViewPager to the given page, and idles so the
     * page change settles before fields are looked up.
     */
    private static <T extends Activity> T open(Class<T> wizard, int page) {
        T activity = Robolectric.buildActivity(wizard).setup().get();
        ((ViewPager) activity.findViewById(0x00a1)).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The button with this label in the view's tree, or null. */
    static Button button(View view, String label) {
        // Depth-first: a match on this view wins; otherwise children are searched in order and the
        // first match found is returned.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // The loop condition also stops at once for views that are not ViewGroups, so a
        // non-matching leaf falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void press(Activity activity, String label) {
        // Clicks the first button with this label, then runs the work the click posted.
        button(activity.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String stored(String key) {
        return Registry.getInstance().getString(key);
    }

    /**
     * A done wizard finishes itself and has sent exactly one activation broadcast since start.
     */
    private void assertActivated(Activity wizard) {
        assertTrue(wizard.isFinishing());
        assertEquals(1, activations);
    }

    private void signIn(String tenant) {
        // Saves a signed-in account with the typed email, account id "account-" plus code, the
        // given tenant (possibly null) and a login URL.
        TenantLookup.save(app, new TenantInfo(email, "account-" + code, tenant, "https://login.example.com"));
    }

    @Test
    public void theChooserStartsTheWizardOfTheSelectedTypeAndIgnoresDoneWithoutOne() {
        // With no option selected, enroll neither finishes the chooser nor starts anything.
        CogAppOnboard chooser = open(CogAppOnboard.class, 0);
        press(chooser, chooser.getString(R.string.enroll));
        assertFalse(chooser.isFinishing());
        assertNull(shadowOf(chooser).getNextStartedActivity());

        RadioGroup options = chooser.findViewById(R.id.enrollment_options);
        ((RadioButton) options.getChildAt(5)).setChecked(true);
        // Option index 5 leads to the manual wizard, and starting it finishes the chooser.
        press(chooser, chooser.getString(R.string.enroll));
        assertEquals(CogAppManualOnboard.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void theManualWizardStoresTheTypedEmailAndCodeAndRefusesAShortCode() {
        CogAppManualOnboard wizard = open(CogAppManualOnboard.class, 1);
        type(wizard, R.id.txtEmail, email);
        // A five-character code is refused with the submit_policy toast: the wizard stays open and
        // no broadcast is sent.
        type(wizard, R.id.txtCode, code.substring(1));
        press(wizard, "DONE");
        assertEquals(wizard.getString(R.string.submit_policy), ShadowToast.getTextOfLatestToast());
        assertFalse(wizard.isFinishing());
        assertEquals(0, activations);

        // The full six-character code is accepted.
        type(wizard, R.id.txtCode, code);
        press(wizard, "DONE");
        assertActivated(wizard);
        assertEquals(email, stored("email"));
        assertEquals(code, stored("code"));
        // telno, seeded as "earlier", is removed by the manual wizard.
        assertNull(stored("telno"));
    }

    @Test
    public void backingOutToTheWelcomePageLeavesForTheMainScreenWithoutStoring() {
        CogAppManualOnboard wizard = open(CogAppManualOnboard.class, 1);
        type(wizard, R.id.txtEmail, email);
        type(wizard, R.id.txtCode, code);
        // One BACK press from page 1 finishes the wizard and starts the main screen with the
        // ONBOARD action; the typed code never reaches the registry.
        press(wizard, "BACK");
        assertTrue(wizard.isFinishing());
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(CogMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.aegismobility.action.ONBOARD", next.getAction());
        assertEquals("earlier", stored("code"));
        assertEquals(0, activations);
    }

    @Test
    public void theWorkProfileWizardTakesTheManagedRestrictions() {
        Bundle restrictions = new Bundle();
        // The surrounding spaces must be gone from the stored email, so the wizard trims the
        // restriction value.
        restrictions.putString("email", " " + email + " ");
        restrictions.putString("code", code);
        restrictions.putString("deviceid", "device-" + code);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

        CogAppWorkProfileOnboard wizard = open(CogAppWorkProfileOnboard.class, 1);
        // With its values taken from the restrictions, the email field is hidden and DONE alone
        // completes the wizard.
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.txtEmail).getVisibility());
        press(wizard, "DONE");
        assertActivated(wizard);
        assertEquals(email, stored("email"));
        assertEquals(code, stored("code"));
        assertEquals("device-" + code, stored("deviceid"));
        assertNull(stored("telno"));
    }

    @Test
    public void theLanriLorWizardRefusesABadEmailAndStoresTheTypedValues() {
        CogAppLanriLorOnboard wizard = open(CogAppLanriLorOnboard.class, 1);
        // An address without "@" is refused with the enter_code_and_email_before_continuing toast,
        // and the wizard stays open.
        type(wizard, R.id.email, "driver.example.com");
        type(wizard, R.id.code, code);
        press(wizard, "DONE");
        assertEquals(wizard.getString(R.string.enter_code_and_email_before_continuing), ShadowToast.getTextOfLatestToast());
        assertFalse(wizard.isFinishing());

        type(wizard, R.id.email, email);
        press(wizard, "DONE");
        assertActivated(wizard);
        assertEquals(email, stored("email"));
        assertEquals(code, stored("code"));
        // deviceid is removed rather than left as "earlier".
        assertNull(stored("deviceid"));
    }

    @Test
    public void theValritorWizardTakesTheSignedInAccountAndItsTenant() {
        signIn("tenant-" + code);
        CogAppValritorOnboard wizard = open(CogAppValritorOnboard.class, 1);
        // Nothing is typed here: email, account id and tenant all come from the saved sign-in.
        press(wizard, "NEXT");
        press(wizard, "DONE");
        assertActivated(wizard);
        assertEquals(email, stored("email"));
        assertEquals("account-" + code, stored("accountid"));
        assertEquals("tenant-" + code, stored("aatenant"));
        // The code key is removed.
        assertNull(stored("code"));
    }

    @Test
    public void theMsalWizardNeedsASignInThenTakesTheTypedCode() {
        CogAppMsalOnboard wizard = open(CogAppMsalOnboard.class, 1);
        // Without a saved sign-in, NEXT shows sign_in_first and the pager stays on page 1.
        press(wizard, "NEXT");
        assertEquals(wizard.getString(R.string.sign_in_first), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewPager) wizard.findViewById(0x00a1)).getCurrentItem());

        // A fresh wizard is opened after the sign-in is saved; its null tenant must leave aatenant
        // removed.
        signIn(null);
        wizard = open(CogAppMsalOnboard.class, 1);
        press(wizard, "NEXT");
        type(wizard, R.id.code, code);
        press(wizard, "DONE");
        assertActivated(wizard);
        assertEquals(email, stored("email"));
        assertEquals(code, stored("code"));
        assertNull(stored("aatenant"));
    }

    @Test
    public void aSignInThatEndsAfterTheWizardClosedChangesNothing() throws InterruptedException {
        ActivityController<CogAppMsalOnboard> screen = Robolectric.buildActivity(CogAppMsalOnboard.class).setup();
        ((ViewPager) screen.get().findViewById(0x00a1)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Starts a sign-in, then destroys the wizard before the sign-in can end.
        screen.get().findViewById(R.id.sign_in).performClick();
        screen.pause().stop().destroy();
        // the sign-in thread hands its end to the main thread
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The email key still holds the seeded value, so the late result wrote nothing.
        assertEquals("earlier", stored("email"));
    }

    @Test
    public void theInvitationWizardStoresTheInvitationTokenOrRemovesAnEarlierOne() {
        CogAppCrossroadsInviteOnboard wizard = open(CogAppCrossroadsInviteOnboard.class, 0);
        // With no invitation set, DONE still activates and removes the earlier token.
        press(wizard, "DONE");
        assertActivated(wizard);
        assertNull(stored("token"));

        // The wizard stores the token query parameter of this invitation URL.
        ActivationHelper.setCrossroadsInvitation("https://invite.example.com/join?token=" + code);
        wizard = open(CogAppCrossroadsInviteOnboard.class, 0);
        press(wizard, "DONE");
        assertEquals(code, stored("token"));
        // Two broadcasts: one from each wizard opened in this test.
        assertEquals(2, activations);
    }
}
