/*
 * Provides a wizard slide that starts a sign-in and blocks moving forward until a saved account
 * exists. The button starts AuthManager's flow, and its completion is posted to the UI thread.
 * That completion, like onResume, calls showAccount, which reads the account through TenantLookup,
 * copies its values into the OnboardingHost and updates the status line. isPolicyRespected repeats
 * the lookup, so the gate follows the stored account and not the text on screen.
 */
package com.drarotec.policy.screen;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import auth.AuthManager;

import com.drarotec.policy.R;
import com.github.appintro.SlideBackgroundColorHolder;
import com.github.appintro.SlidePolicy;

import identity.TenantInfo;
import identity.TenantLookup;

import onboarding.OnboardingHost;

/**
 * The Microsoft sign-in slide: the wizard moves on once an account is signed in, and takes its
 * user name (email) and account id.
 */
public class LoginFragment extends Fragment implements SlideBackgroundColorHolder, SlidePolicy {
    private OnboardingHost host;
    private TextView status;

    /**
     * Description and colour travel in the arguments bundle, so they are still there when the
     * framework recreates the fragment.
     */
    public static LoginFragment newInstance(String description, int backgroundColor) {
        LoginFragment slide = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("description", description);
        args.putInt("bg_color", backgroundColor);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity must implement OnboardingHost; any other activity makes this cast
        // throw ClassCastException.
        host = (OnboardingHost) requireActivity();
        View view = inflater.inflate(R.layout.view_login_slide, container, false);
        view.setBackgroundColor(getDefaultBackgroundColor());
        ((TextView) view.findViewById(R.id.description)).setText(requireArguments().getString("description"));
        status = view.findViewById(R.id.login_status);
        Button signIn = view.findViewById(R.id.sign_in);
        signIn.setOnClickListener(v -> {
            // The completion goes through runOnUiThread, so showAccount touches views on the UI
            // thread whichever thread the sign-in finishes on.
            Activity activity = requireActivity();
            AuthManager.getInstance().signIn(activity, () -> activity.runOnUiThread(this::showAccount));
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored account each time the slide comes back, so a sign-in that finished
        // while the slide was away shows here.
        showAccount();
    }

    /** The account that the sign-in saved; null while none is signed in. */
    private TenantInfo account() {
        return TenantLookup.find(requireContext().getApplicationContext());
    }

    /** A signed-in account's values go to the wizard; a sign-in that ends after the slide left changes nothing. */
    private void showAccount() {
        // status is null before onCreateView, and isAdded is false once the fragment is detached,
        // when getString and requireContext would throw.
        if (status == null || !isAdded()) {
            return;
        }
        TenantInfo account = account();
        if (account != null) {
            host.putValue("email", account.getUpn());
            host.putValue("accountid", account.getAccountId());
            status.setText(getString(R.string.signed_in_as, account.getUpn()));
        } else {
            status.setText(R.string.not_signed_in);
        }
    }

    @Override
    public boolean isPolicyRespected() {
        // Called on each try to go forward; a null lookup keeps the wizard on this slide and leads
        // to onUserIllegallyRequestedNextPage.
        return account() != null;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(requireContext(), R.string.sign_in_first, Toast.LENGTH_LONG).show();
    }

    @Override
    public int getDefaultBackgroundColor() {
        return requireArguments().getInt("bg_color");
    }

    @Override
    public int getDefaultBackgroundColorRes() {
        // A fixed resource; the colour actually drawn comes from the bg_color argument.
        return R.color.slidecolor2;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // A colour that arrives before the view exists or after it is gone is dropped.
        if (getView() != null) {
            getView().setBackgroundColor(backgroundColor);
        }
    }
}
