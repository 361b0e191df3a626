/*
 * Shows a single enrollment-options slide, without a page indicator and with the Done button
 * labelled by the enroll string. setOnboardType records a selected type, and onDonePressed maps it
 * to one of six onboarding activities, starts that activity and finishes this one. While the type
 * is still NONE, Done does nothing and the selection screen stays open.
 */
package com.drarotec.policy.onboard;

import acorn.core.SessionUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.drarotec.policy.R;
import com.drarotec.policy.screen.EnrollmentOptionsFragment;
import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroPageTransformerType;

/**
 * Onboarding wizard allowing the user to select
 * the onboarding process 
 *
 */
public class CogAppOnboard
    extends AppIntro
    implements OnboardTypeAware
{// maintains the onboarding type
    /**
     * Starts as NONE, so pressing Done before any type is set leaves this screen open.
     */
    private OnboardTypeAware.OnboardType onboardType = OnboardTypeAware.OnboardType.NONE;

    /**
     * Creates the AppIntro view
     * 
     * @param b the parameter bundle
     */
    @Override
    public void onMAMCreate( Bundle b)
    {
        super.onMAMCreate( b);

        setWizardMode( false);
        // With only one slide, a page indicator would show nothing useful.
        setIndicatorEnabled( false);
        setDoneText( getString( R.string.enroll));

        setImmersiveMode();
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener( vis -> {
            if ((vis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                setImmersiveMode();
            }
        });

        setColorTransitionsEnabled( true);
        setSystemBackButtonLocked( true);

        String title = getString( R.string.select_enrollment, SessionUtils.getDeviceName());

        addSlide( EnrollmentOptionsFragment.newInstance( title, getResources().getColor( R.color.slidecolor0)));

        setTransformer( AppIntroPageTransformerType.Fade.INSTANCE);
    }

    /**
     * Invoked on completion of onboarding - continues with the
     * selected activity
     * 
     * @param fragment the fragment being displayed
     */
    @Override
    public void onDonePressed( Fragment fragment)
    {
        Intent intent = null;

        // NONE has no case, so intent stays null; a null onboardType would make this switch throw
        // NullPointerException.
        switch ( onboardType)
        {
            case CROSSROADS:
                intent = new Intent( this, CogAppCrossroadsInviteOnboard.class);
                break;
            case VALRITOR:
                intent = new Intent( this, CogAppValritorOnboard.class);
                break;
            case LANRILOR:
                intent = new Intent( this, CogAppLanriLorOnboard.class);
                break;
            case WORKPROFILE:
                intent = new Intent( this, CogAppWorkProfileOnboard.class);
                break;
            case MSAL:
                intent = new Intent( this, CogAppMsalOnboard.class);
                break;
            case MANUAL:
                intent = new Intent( this, CogAppManualOnboard.class);
                break;
        }

        // Finishing only when a target was chosen keeps the selection screen open otherwise.
        if ( intent != null)
        {
            startActivity( intent);
            finish();
        }
    }

    /**
     * Implements the {@link OnboardTypeAware} interface.
     * Sets the onboard type state.
     *
     * @param onType the selected onboard type
     */
    @Override
    public void setOnboardType( OnboardType onType)
    {
        // No check is made; the last call before Done decides the target.
        onboardType = onType;
    }
}
