/*
 * Runs a two-slide wizard: a welcome page and an email-and-code page, both built with the device
 * name. Entries given to putValue or putValues collect in configValues until Done. onDonePressed
 * then trims the email, telno, code and deviceid entries and writes them to the registry, removing
 * any key absent from the map, sends a local push-activation broadcast and finishes. Swiping back
 * to the first page after a page change opens the browser launcher and closes the wizard; unlike
 * the MSAL wizard, neither path signs out.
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

import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.screen.EmailCodeSlideFragment;
import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.AppIntroPageTransformerType;

import java.util.HashMap;
import java.util.Map;

/**
 * Onboarding wizard for work profile provisioning
 *
 */
public class CogAppWorkProfileOnboard
    extends AppIntro
    implements OnboardingHost
{   // set once a page has been shown, so that returning
    // to the first page closes the wizard
    private boolean pageSeen = false;

    // configuration values collected by the slides
    Map configValues = new HashMap();

    /**
     * Creates the AppIntro component
     * @param b the saved state bundle
     */
    @Override
    public void onMAMCreate( Bundle b)
    {
        super.onMAMCreate( b);

        setWizardMode( true);

        setImmersiveMode();
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener( vis -> {
            // A cleared FULLSCREEN bit in the visibility mask means the system bars are visible
            // again, so immersive mode is restored.
            if ((vis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                setImmersiveMode();
            }
        });

        setColorTransitionsEnabled( true);
        // Back is locked, so the wizard ends only through Done or the return to the first page.
        setSystemBackButtonLocked( true);

        String title = getString( R.string.welcome_to, SessionUtils.getDeviceName());
        String subtitle = getString( R.string.work_profile_welcome, SessionUtils.getDeviceName());

        addSlide( AppIntroFragment.newInstance(
            title, subtitle, R.mipmap.logo,
            getResources().getColor( R.color.slidecolor1)));

        String deviceName = SessionUtils.getDeviceName();
        addSlide(EmailCodeSlideFragment.newInstance(getString(R.string.type_email_code_info, deviceName),
                getResources().getColor(R.color.slidecolor2)));

        setTransformer( AppIntroPageTransformerType.Fade.INSTANCE);
    }

    /**
     * Restores immersive mode
     */
    @Override
    public void onMAMResume()
    {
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
        // The first selection callback only sets pageSeen, so for pages 0→1→0 only the final
        // selection of page 0 closes the wizard.
        if ( newPosition == 0 && pageSeen)
        {
            BrowserLauncher.launch( this);
            finish();
        }
        // Updated after the test even when closing, so the test reads the state from before this
        // selection.
        pageSeen = true;
    }

    /**
     * Handle completion of AppIntro - stores the collected
     * values in the agent registry
     *
     * @param fragment the fragment being displayed
     */
    @Override
    public void onDonePressed( Fragment fragment)
    {
        super.onDonePressed( fragment);

        // add the values to the agent registry
        if ( configValues.containsKey( "email"))
        {
            // Keys present with a null value are stored as null; keys never put are removed, so
            // stale values from an earlier run do not remain. A key not typed STRING throws
            // AssertionError after the earlier keys are written, skipping the broadcast and
            // finish().
            if ( SettingsKeys.typeOf( "email") == SettingsKeys.ValueType.STRING)
            {
                // configValues is a raw Map, so a non-String value from putValues throws
                // ClassCastException here.
                String strval = (String)configValues.get( "email");
                // Surrounding whitespace is stripped, e.g. " 555 0100 " becomes "555 0100".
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

        // telno gets the same present, typed, trimmed or removed handling as email.
        if ( configValues.containsKey( "telno"))
        {
            if ( SettingsKeys.typeOf( "telno") == SettingsKeys.ValueType.STRING)
            {
                String strval = (String)configValues.get( "telno");
                strval = (strval != null ? strval.trim() : strval);
                Registry.getInstance().putString( "telno", strval);
            }
            else
            {
                throw new AssertionError( "unexpected data type for configuration key: " + "telno");
            }
        }
        else
           Registry.getInstance().remove( "telno");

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

        // deviceid gets the same handling; the four keys are written in a fixed order, which
        // decides what is already stored if one of them fails.
        if ( configValues.containsKey( "deviceid"))
        {
            if ( SettingsKeys.typeOf( "deviceid") == SettingsKeys.ValueType.STRING)
            {
                String strval = (String)configValues.get( "deviceid");
                strval = (strval != null ? strval.trim() : strval);
                Registry.getInstance().putString( "deviceid", strval);
            }
            else
            {
                throw new AssertionError( "unexpected data type for configuration key: " + "deviceid");
            }
        }
        else
           Registry.getInstance().remove( "deviceid");

        // Broadcast only after every registry write and delivered only inside this process.
        Intent intent2 = new Intent();
        intent2.setAction( "com.cogosense.action.START_PUSH_ACTIVATION");

        LocalBroadcastManager.getInstance(CogApplication.getApplication()
                .getApplicationContext()).sendBroadcast(intent2);

        // The wizard closes only after the registry writes and the broadcast.
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putValue(String key, String value)
    {
        // Replaces any earlier value for the key; nothing is persisted before Done.
        configValues.put(key, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putValues(Map values)
    {
        // Existing keys are overwritten by the incoming entries.
        configValues.putAll(values);
    }
}
