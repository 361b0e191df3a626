/*
 * Runs a one-slide onboarding wizard. It reads an invitation token when it is created, and when
 * the user finishes it writes that token to the registry and broadcasts a request to start push
 * activation. onMAMCreate builds the slide and sets inviteToken, which onDonePressed later reads.
 * The window is put back into immersive mode on create, on resume and whenever the system bars
 * reappear. Selecting the first page again after it has already been shown opens the browser and
 * closes the wizard without saving.
 */
package com.drarotec.policy.onboard;

import acorn.core.SettingsKeys;
import acorn.core.SessionUtils;
import app.activation.ActivationHelper;
import onboarding.BrowserLauncher;
import app.registry.Registry;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;
import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.AppIntroPageTransformerType;

/**
 * Onboarding wizard for devices that include a Crossroads app invitation.
 */
public class CogAppCrossroadsInviteOnboard extends AppIntro {

    /**
     * False until onPageSelected has run once, so the first selection of page 0 does not count as
     * a return to the welcome slide.
     */
    private boolean firstPageSeen = false;
    /**
     * Stays null unless onMAMCreate found a Play referral or a Crossroads invitation; when it is
     * null, onDonePressed removes the stored token.
     */
    private String inviteToken;

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        if (inviteToken != null) {
            // The registry key must be declared as a string setting. Any other declared type stops
            // the method with an AssertionError before anything is stored or broadcast.
            if (SettingsKeys.typeOf("token") != SettingsKeys.ValueType.STRING) {
                throw new AssertionError("unexpected data type for configuration key: token");
            }

            String token = inviteToken;
            if (token != null) {
                token = token.trim();
            }

            // Stores the trimmed token; for example " abc12 " is stored as "abc12".
            Registry.getInstance().putString("token", token);
        } else {
            // Removing the key means a token stored by an earlier run does not survive a run that
            // found none.
            Registry.getInstance().remove("token");
        }

        // The broadcast is sent only after the registry has been updated, so the new token is
        // already stored by the time it goes out.
        Intent intent = new Intent();
        intent.setAction("com.cogosense.action.START_PUSH_ACTIVATION");

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(CogApplication.getApplication()
            .getApplicationContext()).sendBroadcast(intent);

        finish();
    }

    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setWizardMode(true);

        setImmersiveMode();

        // The system bars clear the fullscreen flag when they reappear, and immersive mode is then
        // set again right away.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(e -> {
            if ((e & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                setImmersiveMode();
            }
        });

        setColorTransitionsEnabled(true);

        setSystemBackButtonLocked(true);

        String deviceName = getString(R.string.ae_cogapppm_onboard_welcome_title,
                SessionUtils.getDeviceName());

        addSlide(
                AppIntroFragment.newInstance(
                        deviceName,
                        getString(R.string.ae_cogapppm_onboard_welcome_description_crossroads,
                                SessionUtils.getDeviceName()),
                        R.mipmap.ae_logo, getResources().getColor(R.color.primaryColor)
                )
        );

        if (ActivationHelper.hasGooglePlayReferral()) {
            inviteToken = ActivationHelper.getUtmCampaign();
        }

        // This check runs after the referral check, so when a device has both, the invitation
        // token overwrites the campaign value.
        if (ActivationHelper.hasCrossroadsInvitation()) {
            inviteToken = ActivationHelper.getCrossroadsInviteToken();
        }

        setTransformer(AppIntroPageTransformerType.Fade.INSTANCE);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        setImmersiveMode();
    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 selected after any earlier selection means the user has come back to the welcome
        // slide. The wizard then launches the browser and finishes, and onDonePressed never runs.
        if (position == 0 && firstPageSeen) {
            BrowserLauncher.launch(this);
            finish();
        }

        firstPageSeen = true;
    }
}
