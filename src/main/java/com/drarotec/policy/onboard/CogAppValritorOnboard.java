/*
 * Runs a three-slide onboarding wizard: a welcome slide, a login slide and a verification-code
 * slide. Values from these steps reach configValues through putValue and putValues. When the user
 * presses done, onDonePressed signs out of AuthManager, then writes email, code, aatenant,
 * deviceid and accountid into the registry and broadcasts a request to start push activation. Each
 * key is stored trimmed when present and removed when absent. Going back to the welcome slide
 * exits to the browser and also signs out, so both ways out of the wizard call signOut.
 */
package com.drarotec.policy.onboard;

import acorn.core.SettingsKeys;
import acorn.core.SessionUtils;
import onboarding.BrowserLauncher;
import onboarding.OnboardingHost;
import app.registry.Registry;
import auth.AuthManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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
 * Onboarding wizard for Valritor managed devices.
 */
public class CogAppValritorOnboard extends AppIntro implements OnboardingHost {

    /**
     * Raw map from setting name to value, read only in onDonePressed, which casts each value it
     * reads to String.
     */
    Map configValues = new HashMap();

    private boolean firstPageSeen = false;

    @Override
    public void putValue(String name, String value) {
        // A later call for the same name replaces the earlier value. A null value stays in the map
        // as an entry, so that key is stored as null instead of being removed.
        configValues.put(name, value);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // The sign-out comes before any registry write and any type check, so it happens even when
        // a later check throws.
        AuthManager auth = AuthManager.getInstance();
        auth.signOut();

        // If the key is present, its type is checked and its value is trimmed and stored; if it is
        // absent, the key is removed so no earlier value remains.
        if (configValues.containsKey("email")) {
            // Any declared type other than string is treated as a programming error and ends the
            // method with an AssertionError.
            if (SettingsKeys.typeOf("email") != SettingsKeys.ValueType.STRING) {
                throw new AssertionError("unexpected data type for configuration key: email");
            }

            String value = (String) configValues.get("email");

            // A null entry skips the trim and is passed to putString as null.
            if (value != null) {
                value = value.trim();
            }

            Registry.getInstance().putString("email", value);
        } else {
            Registry.getInstance().remove("email");
        }

        // The keys are processed in sequence, so if a later type check throws, the earlier keys
        // stay written and no broadcast is sent.
        if (configValues.containsKey("code")) {
            if (SettingsKeys.typeOf("code") != SettingsKeys.ValueType.STRING) {
                throw new AssertionError("unexpected data type for configuration key: code");
            }

            String value = (String) configValues.get("code");

            if (value != null) {
                value = value.trim();
            }

            Registry.getInstance().putString("code", value);
        } else {
            Registry.getInstance().remove("code");
        }

        // aatenant and accountid are written only by this wizard's done handler; the other wizards
        // neither set nor remove them.
        if (configValues.containsKey("aatenant")) {
            if (SettingsKeys.typeOf("aatenant") != SettingsKeys.ValueType.STRING) {
                throw new AssertionError("unexpected data type for configuration key: aatenant");
            }

            String value = (String) configValues.get("aatenant");

            if (value != null) {
                value = value.trim();
            }

            Registry.getInstance().putString("aatenant", value);
        } else {
            Registry.getInstance().remove("aatenant");
        }

        if (configValues.containsKey("deviceid")) {
            if (SettingsKeys.typeOf("deviceid") != SettingsKeys.ValueType.STRING) {
                throw new AssertionError("unexpected data type for configuration key: deviceid");
            }

            String value = (String) configValues.get("deviceid");

            if (value != null) {
                value = value.trim();
            }

            Registry.getInstance().putString("deviceid", value);
        } else {
            Registry.getInstance().remove("deviceid");
        }

        if (configValues.containsKey("accountid")) {
            if (SettingsKeys.typeOf("accountid") != SettingsKeys.ValueType.STRING) {
                throw new AssertionError("unexpected data type for configuration key: accountid");
            }

            String value = (String) configValues.get("accountid");

            if (value != null) {
                value = value.trim();
            }

            Registry.getInstance().putString("accountid", value);
        } else {
            Registry.getInstance().remove("accountid");
        }

        // Sent only after all five keys are settled, so the stored values are already in place
        // when the broadcast goes out.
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

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(e -> {
            // When the system bars reappear, the fullscreen flag is cleared and immersive mode is
            // set again.
            if ((e & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                setImmersiveMode();
            }
        });

        setColorTransitionsEnabled(true);

        setSystemBackButtonLocked(true);

        String deviceName = getString(R.string.ae_cogapppm_onboard_welcome_title,
                SessionUtils.getDeviceName());

        // The welcome slide is page 0, the position that onPageSelected watches for a return.
        addSlide(
                AppIntroFragment.newInstance(
                        deviceName,
                        getString(R.string.ae_cogapppm_onboard_welcome_description_valritor,
                                SessionUtils.getDeviceName()),
                        R.mipmap.ae_logo, getResources().getColor(R.color.primaryColor)
                )
        );

        // The login slide is page 1.
        addSlide(
                LoginFragment.newInstance(
                        getString(R.string.ae_cogapppm_onboard_microsoft_login_description),
                        getResources().getColor(R.color.backgroundColor)
                )
        );

        // The verification-code slide is page 2.
        addSlide(
                VerificationCodeSlideFragment.newInstance(
                        getString(R.string.ae_cogapppm_onboard_verification_code_description,
                                SessionUtils.getDeviceName()),
                        getResources().getColor(R.color.backgroundColorSecondary)
                )
        );

        setTransformer(AppIntroPageTransformerType.Fade.INSTANCE);
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();

        setImmersiveMode();
    }

    @Override
    public void onPageSelected(int position) {
        // Coming back to page 0 after any earlier selection leaves the wizard without saving
        // anything to the registry.
        if (position == 0 && firstPageSeen) {
            BrowserLauncher.launch(this);

            // Signing out here as well as in onDonePressed means both ways of leaving the wizard
            // end with a signOut call.
            AuthManager auth = AuthManager.getInstance();
            auth.signOut();

            finish();
        }

        firstPageSeen = true;
    }

    @Override
    public void putValues(Map values) {
        // Merges the given values into the map: names that are already present are overwritten,
        // other entries are kept, and null values are copied as they are.
        configValues.putAll(values);
    }
}
