/*
 * Runs a two-slide onboarding wizard for manual activation. Values entered during the wizard reach
 * configValues through putValue and putValues. When the user presses done, onDonePressed writes
 * email, telno and code into the registry and broadcasts a request to start push activation. Each
 * of these keys is stored trimmed when it is present in the map and removed from the registry when
 * it is absent. The window stays immersive, and going back to the welcome slide exits to the
 * browser.
 */
package com.drarotec.policy.onboard;

import acorn.core.SettingsKeys;
import acorn.core.SessionUtils;
import onboarding.BrowserLauncher;
import onboarding.OnboardingHost;
import app.registry.Registry;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.screen.EmailCodeSlideFragment;
import com.github.appintro.AppIntro;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.AppIntroPageTransformerType;

import java.util.HashMap;
import java.util.Map;

/**
 * Onboarding wizard for manual activation.
 */
public class CogAppManualOnboard extends AppIntro implements OnboardingHost {

    /**
     * Raw map from setting name to value, read only in onDonePressed, which casts each value it
     * reads to String.
     */
    Map configValues = new HashMap();

    private boolean firstPageSeen = false;

    @Override
    public void putValue(String name, String value) {
        // A null value removes the name instead of storing null. onDonePressed then sees the key
        // as absent and removes it from the registry; for example, putValue("code", "A1") followed
        // by putValue("code", null) leaves no code stored.
        if (value == null) {
            configValues.remove(name);
            return;
        }

        configValues.put(name, value);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // If the key is present, its type is checked and its value is trimmed and stored; if it is
        // absent, the key is removed so no earlier value remains.
        if (configValues.containsKey("email")) {
            // Any declared type other than string stops the method with an AssertionError.
            if (SettingsKeys.typeOf("email") != SettingsKeys.ValueType.STRING) {
                throw new AssertionError("unexpected data type for configuration key: email");
            }

            String value = (String) configValues.get("email");

            if (value != null) {
                value = value.trim();
            }

            Registry.getInstance().putString("email", value);
        } else {
            Registry.getInstance().remove("email");
        }

        // The keys are processed in sequence, so if a later type check throws, the earlier keys
        // have already been written and no broadcast is sent.
        if (configValues.containsKey("telno")) {
            if (SettingsKeys.typeOf("telno") != SettingsKeys.ValueType.STRING) {
                throw new AssertionError("unexpected data type for configuration key: telno");
            }

            String value = (String) configValues.get("telno");

            if (value != null) {
                value = value.trim();
            }

            Registry.getInstance().putString("telno", value);
        } else {
            Registry.getInstance().remove("telno");
        }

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

        // Sent only after the three keys are settled, so the stored values are already in place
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

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                visibility -> {
                    // When the system bars reappear, the fullscreen flag is cleared and immersive
                    // mode is set again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        setImmersiveMode();
                    }
                }
        );

        setColorTransitionsEnabled(true);

        setSystemBackButtonLocked(true);

        String deviceName = getString(R.string.ae_cogapppm_onboard_welcome_title,
                SessionUtils.getDeviceName());

        // The welcome slide is page 0, the position that onPageSelected watches for a return.
        addSlide(
                AppIntroFragment.newInstance(
                        deviceName,
                        getString(R.string.ae_cogapppm_onboard_welcome_description_manual,
                                SessionUtils.getDeviceName()),
                        R.mipmap.ae_logo, getResources().getColor(R.color.primaryColor)
                )
        );

        // The contact slide is page 1.
        addSlide(
                EmailCodeSlideFragment.newInstance(
                        getString(R.string.ae_cogapppm_onboard_contact_description,
                                SessionUtils.getDeviceName()),
                        getResources().getColor(R.color.backgroundColor)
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
        // Coming back to page 0 after any earlier selection launches the browser and finishes the
        // wizard without saving.
        if (position == 0 && firstPageSeen) {
            BrowserLauncher.launch(this);
            finish();
        }

        firstPageSeen = true;
    }

    @Override
    public void putValues(Map values) {
        // Unlike putValue, this does not apply the null rule. A null entry is kept, counts as
        // present in onDonePressed and is stored as null.
        configValues.putAll(values);
    }
}
