/*
 * An onboarding slide that collects an email address and a six-character code, and will not let
 * the user move on until both are accepted. newInstance packs the title and background color into
 * arguments, and onCreate reads them back. onCreateView then takes one of two paths. If the app's
 * managed restrictions supply both values, it hides the inputs and passes them to the hosting
 * activity. Otherwise it adds text watchers that check each field and push accepted values to the
 * host. Both paths set the two flags that isPolicyRespected reads.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import acorn.core.SettingsKeys;
import acorn.core.SessionUtils;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.defect.AppLogger;

import com.github.appintro.SlideBackgroundColorHolder;
import com.github.appintro.SlidePolicy;

import common.Constants;

import onboarding.OnboardingHost;

import java.util.HashMap;
import java.util.Map;

public class EmailCodeSlideFragment extends Fragment implements
        SlideBackgroundColorHolder, SlidePolicy {

    private String title;
    private int backgroundColor;

    private final AppLogger logger = new AppLogger(Constants.LOG_CATEGORY);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, title stays null and backgroundColor stays 0, so the slide shows no
        // title text on a fully transparent background.
        if (args == null || args.size() == 0) return;

        title = args.getString("title");
        backgroundColor = args.getInt("bg_color");

    }

    /**
     * colorId is stored unchanged and later passed to View.setBackgroundColor, so it is used as a
     * color value, not as a resource id.
     */
    public static EmailCodeSlideFragment newInstance(String title,
                                              int colorId) {
        EmailCodeSlideFragment sampleSlide = new EmailCodeSlideFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("bg_color", colorId);

        sampleSlide.setArguments(args);
        return sampleSlide;
    }

    /**
     * Set in onCreateView by casting the activity, so the hosting activity must implement
     * OnboardingHost or that cast throws ClassCastException.
     */
    private OnboardingHost host;

    /**
     * Both flags start false, so the slide blocks advancing until each field has been accepted or
     * supplied by managed restrictions.
     */
    private boolean emailValid = false;
    private boolean codeValid = false;

    /**
     * Copies only those app restrictions whose keys match a settings descriptor, each value turned
     * into a string; other keys are ignored. When the service or its bundle is missing or empty,
     * it returns an empty map, so onCreateView can test keys without a null check.
     */
    private Map readManagedRestrictions() {
        Map result = new HashMap();

        RestrictionsManager restrictionsManager =
                (RestrictionsManager) requireActivity().getSystemService(Context.RESTRICTIONS_SERVICE);

        if (restrictionsManager == null) return result;

        Bundle restrictions = restrictionsManager.getApplicationRestrictions();
        if (restrictions == null || restrictions.isEmpty()) return result;

        for (SettingsKeys.KeyDescriptor descriptor : SettingsKeys.getDescriptors()) {
            if (restrictions.containsKey(descriptor.name)) {
                result.put(descriptor.name, restrictions
                        .get(descriptor.name).toString());
            }
        }

        return result;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        host = (OnboardingHost) requireActivity();
        View rootView = inflater.inflate(R.layout.view_email_code_slide, container, false);

        ((TextView) rootView.findViewById(R.id.title)).setText(title);

        rootView.setBackgroundColor(backgroundColor);

        EditText txtEmail = rootView.findViewById(R.id.txtEmail);
        EditText txtCode = rootView.findViewById(R.id.txtCode);
        TextView txtDescription = rootView.findViewById(R.id.description);

        Map managedRestrictions = readManagedRestrictions();

        // Both keys must be present. If only one is managed, the user types both by hand and the
        // managed map is not sent to the host here.
        if (managedRestrictions.containsKey("code") &&
                managedRestrictions.containsKey("email")) {
            // INVISIBLE rather than GONE keeps the space the hidden fields take in the layout.
            txtEmail.setVisibility(View.INVISIBLE);
            txtCode.setVisibility(View.INVISIBLE);
            txtDescription.setText(getString(R.string.managed_config_found,
                    SessionUtils.getDeviceName()));

            // The whole map goes to the host, including any other managed settings besides email
            // and code.
            host.putValues(managedRestrictions);

            // Managed values skip the email pattern and length checks that the typed path applies.
            codeValid = true;
            emailValid = true;

        }
        else {
            txtEmail.setVisibility(View.VISIBLE);
            txtCode.setVisibility(View.VISIBLE);
            txtDescription.setText(getString(R.string.code_info,
                    SessionUtils.getDeviceName()));
            txtEmail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    String email = s.toString();

                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        host.putValue("email", email);
                        emailValid = true;
                    }
                    else emailValid = false;

                }
            });
            txtCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only the length is checked, so any six characters count; five or seven
                    // characters clear the flag.
                    if (s.length() == 6) {
                        host.putValue("code", s.toString());
                        codeValid = true;
                    }
                    else codeValid = false;

                }
            });
        }

        return rootView;
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // getView is null before onCreateView and after the view is destroyed; the call then has
        // no effect, and the color is not kept for later.
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
        }
    }

    @Override
    public int getDefaultBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int getDefaultBackgroundColorRes() {
        return 2131100454;
    }

    @Override
    public boolean isPolicyRespected() {
        // Both flags must be set; on either path each flag is set only as shown above.
        return codeValid && emailValid;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {

        Toast.makeText(requireContext(), R.string.submit_policy, Toast.LENGTH_LONG).show();

    }
}
