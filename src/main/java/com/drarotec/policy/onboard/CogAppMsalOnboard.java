/*
 * Runs a three-slide wizard: a welcome page, a login page and a verification-code page, each built
 * with the device name. Entries given to putValue or putValues collect in configValues and are
 * read only in onDonePressed. That method trims the email, code and aatenant entries and writes
 * them to the registry, removing any key absent from the map. It then signs out, sends a local
 * push-activation broadcast and finishes. Swiping back to the first page after a page change
 * instead opens the browser launcher, signs out and closes the wizard.
 */
package com.drarotec.policy.onboard;

import acorn.core.SettingsKeys;
import acorn.core.SessionUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import onboarding.BrowserLauncher;
import onboarding.OnboardingHost;
import app.registry.Registry;

import auth.AuthManager;

import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.screen.LoginFragment;
import com.drarotec.policy.screen.VerificationCodeSlideFragment;
import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.AppIntroPageTransformerType;

import java.util.HashMap;
import java.util.Map;

/**
 * Onboarding wizard for MSAL flow
 *
 */
public class CogAppMsalOnboard
    extends AppIntro
    implements OnboardingHost
{   
     // set once a page has been shown, so that returning
     // to the first page closes the wizard
    private boolean pageSeen = false;

    // configuration values collected by the slides
    Map configValues = new HashMap();

    /**
     * Creates the AppIntro component
     * @param b the saved state bundle
     */
    @Override
    public void onMAMCreate(Bundle b)
    {
        super.onMAMCreate(b);
        setWizardMode(true);

        setImmersiveMode();
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(vis -> {
            // vis is a bit mask of system UI flags; a cleared FULLSCREEN bit means the system bars
            // are showing again, so immersive mode is re-applied.
            if ((vis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                setImmersiveMode();
            }
        });

        setColorTransitionsEnabled(true);
        // With back locked, the wizard closes only through onDonePressed or the first-page path in
        // onPageSelected.
        setSystemBackButtonLocked(true);

        String title = getString(R.string.welcome_to, SessionUtils.getDeviceName());
        String subtitle = getString(R.string.device_welcome, SessionUtils.getDeviceName());

        addSlide(AppIntroFragment.newInstance(
            title, subtitle, R.mipmap.logo, getResources().getColor(R.color.slidecolor1)));

       
    addSlide(LoginFragment.newInstance(getString(R.string.type_login_info), getResources().getColor(R.color.slidecolor2)));

        String deviceName = SessionUtils.getDeviceName();
        addSlide(VerificationCodeSlideFragment.newInstance(getString(R.string.type_code_info, deviceName), getResources().getColor(R.color.slidecolor3)));

        setTransformer(AppIntroPageTransformerType.Fade.INSTANCE);
    }

    /**
     * Restores immersive mode
     */
    @Override
    public void onMAMResume() {
        super.onMAMResume();
        setImmersiveMode();
    }

    

    /**
     * Closes the wizard when the user returns to the first page
     *
     * @param newPosition the new position
     */
    @Override
    public void onPageSelected( int newPosition)
    {
        // pageSeen is false only on the first selection callback, so that call never closes the
        // wizard; for pages 0→1→0 the second call sets nothing new and the third, at position 0,
        // closes it.
        if ( newPosition == 0 && pageSeen)
        {
            BrowserLauncher.launch( this);
            AuthManager.getInstance().signOut();
            finish();
        }
        // Set after the test, so the test always sees the state from before this selection.
        pageSeen = true;
    }

    /**
     * Handle completion of onboarding - stores the collected
     * values in the agent registry
     *
     * @param fragment the fragment being displayed
     */
    @Override
    public void onDonePressed(Fragment fragment)
    {
        super.onDonePressed(fragment);
        AuthManager.getInstance().signOut();

       
        // A key put with a null value counts as present and is stored as null; a missing key
        // removes any value stored by an earlier run.
        if ( configValues.containsKey( "email"))
        {
            // If the key is not typed STRING, the AssertionError leaves earlier keys already
            // written and skips the broadcast and finish().
            if ( SettingsKeys.typeOf( "email") == SettingsKeys.ValueType.STRING)
            {
                // configValues is a raw Map, so a non-String entry from putValues fails this cast
                // with ClassCastException.
                String strval = (String)configValues.get( "email");
                // Surrounding whitespace is dropped, e.g. " 1234 " becomes "1234"; null stays
                // null.
                strval = (strval != null ? strval.trim() : strval);
                Registry.getInstance().putString( "email", strval);
            }
            else
            {
                throw new AssertionError( "unexpected data type for configuration key: " + "email");
            }
        }
        else
           Registry.getInstance().remove( "email");


        if ( configValues.containsKey( "code"))
        {
            if ( SettingsKeys.typeOf( "code") == SettingsKeys.ValueType.STRING)
            {
                String strval = (String)configValues.get( "code");
                strval = (strval != null ? strval.trim() : strval);
                Registry.getInstance().putString( "code", strval);
            }
            else
            {
                throw new AssertionError( "unexpected data type for configuration key: " + "code");
            }
        }
        else
           Registry.getInstance().remove( "code");

        if ( configValues.containsKey( "aatenant"))
        {
            if ( SettingsKeys.typeOf( "aatenant") == SettingsKeys.ValueType.STRING)
            {
                String strval = (String)configValues.get( "aatenant");
                strval = (strval != null ? strval.trim() : strval);
                Registry.getInstance().putString( "aatenant", strval);
            }
            else
            {
                throw new AssertionError( "unexpected data type for configuration key: " + "aatenant");
            }
        }
        else
           Registry.getInstance().remove( "aatenant");

        // Sent only after all three registry writes, and delivered only to receivers in this
        // process.
        Intent intent2 = new Intent();
        intent2.setAction( "com.cogosense.action.START_PUSH_ACTIVATION");

        LocalBroadcastManager.getInstance(CogApplication.getApplication()
                .getApplicationContext()).sendBroadcast(intent2);

        finish();
    }

    @Override
    public void putValue(String key, String value)
    {
        configValues.put(key, value);
    }

    @Override
    public void putValues(Map values)
    {
        // Entries for keys already present are replaced; nothing reaches the registry until Done.
        configValues.putAll(values);
    }
}
