/*
 * Onboarding slide that decides whether the user may move past it, reported through
 * isPolicyRespected. On each resume it checks, in order, for a "code" entry in the app config,
 * then for a tenant found on the device, and shows a code field only when both are absent.
 * Whichever source it finds is passed to the activity, which must implement OnboardingHost, and
 * that sets the flag that lets the slide pass. Title and background color travel in the arguments
 * that newInstance sets.
 */
package com.drarotec.policy.screen;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import auth.AuthManager;

import com.github.appintro.SlideBackgroundColorHolder;
import com.github.appintro.SlidePolicy;

import config.Constants;

import app.defect.AppLogger;

import onboarding.OnboardingHost;

import acorn.core.SessionUtils;

import identity.TenantInfo;
import identity.TenantLookup;

import java.util.Map;

public class VerificationCodeSlideFragment extends Fragment implements SlideBackgroundColorHolder,
    SlidePolicy {

    private final AppLogger logger = new AppLogger(Constants.LOG_TAG);

    /** The background color. */
    private int backgroundColor;

    /** The title. */
    private String title;

    /** The host. */
    private OnboardingHost host;

    /** The policy respected. */
    private boolean policyRespected = false;

    /** The status text. */
    private TextView statusText;

    /** The code input. */
    private EditText codeInput;

    /**
     * New instance.
     *
     * @param title
     * @param backgroundColor
     */
    public static VerificationCodeSlideFragment newInstance(final String title,
                                                            @ColorInt final int backgroundColor) {
        // The values go into the arguments bundle rather than into fields, so onCreate can read
        // them back after the fragment is recreated.
        final VerificationCodeSlideFragment slide = new VerificationCodeSlideFragment();
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("bg_color", backgroundColor);
        slide.setArguments(args);
        return slide;
    }

    /*
     * (non-Javadoc)
     * @see com.github.appintro.SlideBackgroundColorHolder#getDefaultBackgroundColor()
     */
    @Override
    public int getDefaultBackgroundColor() {
        return backgroundColor;
    }

    /*
     * (non-Javadoc)
     * @see com.github.appintro.SlidePolicy#isPolicyRespected()
     */
    @Override
    public boolean isPolicyRespected() {
        return policyRespected;
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // With no arguments or empty ones, title stays null and backgroundColor stays 0.
        if (args != null && args.size() != 0) {
            title = args.getString("title");
            backgroundColor = args.getInt("bg_color");
        }
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The cast throws ClassCastException if the activity does not implement OnboardingHost.
        // onResume needs this host.
        host = (OnboardingHost) requireActivity();

        final View view = inflater.inflate(2131492949, container, false);

        TextView titleText = view.findViewById(2131296931);
        titleText.setText(title);

        view.setBackgroundColor(backgroundColor);

        statusText = view.findViewById(2131296511);
        codeInput = view.findViewById(2131296305);

        // The field starts hidden and is shown only when onResume finds neither a code nor a
        // tenant.
        codeInput.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * on Resume.
     */
    @Override public void onResume() {
        super.onResume();

        // Each resume runs the checks below again, so a config or tenant that appears later can
        // satisfy the slide.
        final Map<String, String> policy = AuthManager.getInstance().getAppConfig();

        if (policy.containsKey("code")) {
            codeInput.setVisibility(View.INVISIBLE);
            statusText.setText(getString(2131886584, SessionUtils.getDeviceName()));
            // The whole config map goes to the host, not just the code entry.
            host.putValues(policy);
            policyRespected = true;
            return;
        }

        final Context context = requireContext().getApplicationContext();

        // A null TenantInfo and a null tenant id both fall through to manual entry.
        final TenantInfo app = TenantLookup.find(context);
        final String tenant = app != null ? app.getTenantId() : null;

        if (tenant != null) {
            host.putValue("aatenant", tenant);
            policyRespected = true;
            return;
        }

        codeInput.setVisibility(View.VISIBLE);
        statusText.setText(getString(2131886587, SessionUtils.getDeviceName()));

        // Only afterTextChanged acts; TextWatcher requires the other two callbacks, which are left
        // empty.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly six characters store the code and let the user move on. Typing a seventh
                // character or deleting one clears the flag again, but the six-character code
                // already given to the host stays there.
                if (s.length() == 6) {
                    host.putValue("code", s.toString());
                    policyRespected = true;
                } else {
                    policyRespected = false;
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.github.appintro.SlidePolicy#onUserIllegallyRequestedNextPage()
     */
    @Override
    public void onUserIllegallyRequestedNextPage() {
        // The intro library shows this when the user tries to advance while isPolicyRespected
        // returns false.
        Toast.makeText(requireContext(), 2131886585, Toast.LENGTH_LONG).show();
    }

    /*
     * (non-Javadoc)
     * @see com.github.appintro.SlideBackgroundColorHolder#setBackgroundColor(int)
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        // getView is null before onCreateView and after the view is destroyed, so no color is
        // applied then. The backgroundColor field is left unchanged in either case.
        final View view = getView();
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.github.appintro.SlideBackgroundColorHolder#getDefaultBackgroundColorRes()
     */
    @Override
    public int getDefaultBackgroundColorRes() {
        // This returns a fixed color resource id, while getDefaultBackgroundColor returns the
        // value from the arguments.
        return 2131100455;
    }


}
