/*
 * Shows an AppIntro onboarding slide that asks for an e-mail address and a six-character code.
 * newInstance stores the title and background color as arguments, onCreate reads them, and
 * onCreateView applies them. If the Registry already holds both values, the inputs are hidden and
 * the saved map goes to the host. Otherwise text watchers check each field and pass valid values
 * to the host. The two validity flags feed isPolicyRespected, which blocks the Next action until
 * both are true.
 */
package com.drarotec.policy.screen;

import config.Constants;

import core.AppUtils;
import core.Registry;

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
import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drarotec.policy.R;
import com.github.appintro.SlideBackgroundColorHolder;
import com.github.appintro.SlidePolicy;

import logging.Logger;

import onboarding.OnboardingHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Slide asking for an e-mail address and a six-character code, with background color as a parameter
 */
public class VerificationSlideFragment extends Fragment implements SlideBackgroundColorHolder, SlidePolicy {

  private final Logger logger = new Logger(Constants.VERIFICATION);

  /**
   * Set only when arguments are present; otherwise the title stays null and the color stays 0.
   */
  private String title;

  @ColorInt
  private int bgColor;

  /**
   * Both flags start false and are flipped by the watchers or by the saved-params path.
   */
  private boolean emailValid = false;
  private boolean codeValid = false;

  /**
   * Set in onCreateView, before the watchers that use it are attached.
   */
  private OnboardingHost listener;

  /**
   * Returns an empty map when nothing is saved, so callers can use containsKey without a null
   * check.
   */
  private Map loadSavedParams() {
    Map params = new HashMap();
    final Registry registryCore = Registry.getInstance();
    if(registryCore.hasSavedParams()) {
      params = registryCore.getSavedParams();
    }
    return params;
  }

  /**
   * Values are passed through the arguments Bundle, which the framework keeps when it recreates
   * the fragment.
   */
  public static VerificationSlideFragment newInstance(String title, @ColorInt int color) {
    VerificationSlideFragment slide = new VerificationSlideFragment();

    Bundle args = new Bundle();
    args.putString("title", title);
    args.putInt("bg_color", color);
    slide.setArguments(args);

    return slide;
  }

  public int getDefaultBackgroundColor() {
    return bgColor;
  }

  public boolean isPolicyRespected() {
    // For example, a valid e-mail with a five-character code returns false, and the toast below is
    // shown instead of advancing.
    return codeValid && emailValid;
  }

  public void onUserIllegallyRequestedNextPage() {
    Toast.makeText(this.requireContext(), R.string.enter_code_and_email_before_continuing, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    // With missing or empty arguments, the field defaults are left in place.
    if (args != null && !args.isEmpty()) {
      title = args.getString("title");
      bgColor = args.getInt("bg_color");
    }
  }

  public View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    // The cast fails with ClassCastException if the hosting activity does not implement
    // OnboardingHost.
    listener = (OnboardingHost)requireActivity();
    final View v = inflater.inflate(R.layout.page_layout, container, /* attachToRoot = */ false);
    final TextView descriptionText = (TextView)v.findViewById(R.id.title);
    descriptionText.setText(title);
    v.setBackgroundColor(bgColor);

    final EditText email = (EditText)v.findViewById(R.id.email);
    final EditText code = (EditText)v.findViewById(R.id.code);

    final TextView explainer = (TextView)v.findViewById(R.id.explainer);

    final Map savedParams = this.loadSavedParams();
    // Both keys must be present; a single saved key leads to the normal entry path.
    if (savedParams.containsKey("code") && savedParams.containsKey("email")) {
      // INVISIBLE hides the fields but keeps their layout space.
      email.setVisibility(View.INVISIBLE);
      code.setVisibility(View.INVISIBLE);
      explainer.setText(getString(R.string.enter_another_code, AppUtils.getDisplayName()));
      // The host receives the saved map as it is, so both values are available without typing.
      listener.putValues(savedParams);
      codeValid = true;
      emailValid = true;
    } else {
      email.setVisibility(View.VISIBLE);
      code.setVisibility(View.VISIBLE);
      explainer.setText(getString(R.string.enter_params_explainer, AppUtils.getDisplayName()));
      email.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

        @Override
        public void afterTextChanged(final Editable s) {
          final String emailStr = s.toString();
          // Only a matching address is passed to the host. A later invalid edit only clears the
          // flag; nothing is removed from the host.
          if (Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
            listener.putValue("email", emailStr);
            emailValid = true;
          } else {
            emailValid = false;
          }
        }
      });

      code.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

        @Override
        public void afterTextChanged(final Editable s) {
          // Only the length is checked, not the characters. "12AB5" fails and "12AB56" passes.
          if (s.length() == 6) {
            listener.putValue("code", s.toString());
            codeValid = true;
          } else {
            codeValid = false;
          }
        }
      });
    }
    return v;
  }

  /**
   * Changes only the current view, and only if it exists; the bgColor field is not updated.
   */
  public void setBackgroundColor(@ColorInt int backgroundColor) {
    View view = getView();
    if (view != null) {
      view.setBackgroundColor(backgroundColor);
    }
  }

  @ColorRes
  public int getDefaultBackgroundColorRes() {
    // A fixed white resource, separate from the bgColor passed through newInstance.
    return R.color.white;
  }
}
