/*
 * Builds the slide of the enrollment chooser. The title and background colour come from the
 * fragment's arguments. One radio option is added for each enum constant after the first, labelled
 * from a string array in the same order. Checking an option hands its type to the hosting
 * activity.
 */
package com.drarotec.policy.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarotec.policy.R;
import com.drarotec.policy.onboard.OnboardTypeAware;
import com.github.appintro.SlideBackgroundColorHolder;

/**
 * The slide of the enrollment chooser: one option per enrollment type; the choice goes to the
 * hosting {@link OnboardTypeAware} activity.
 */
public class EnrollmentOptionsFragment extends Fragment implements SlideBackgroundColorHolder {

    /**
     * The title and colour live in the arguments, so they are still there when the fragment is
     * recreated.
     */
    public static EnrollmentOptionsFragment newInstance(String title, int backgroundColor) {
        EnrollmentOptionsFragment slide = new EnrollmentOptionsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("bg_color", backgroundColor);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_enrollment_options, container, false);
        view.setBackgroundColor(getDefaultBackgroundColor());
        ((TextView) view.findViewById(R.id.title)).setText(requireArguments().getString("title"));

        // The host must implement OnboardTypeAware, or this cast throws when the view is built.
        OnboardTypeAware host = (OnboardTypeAware) requireActivity();
        RadioGroup options = view.findViewById(R.id.enrollment_options);
        String[] labels = getResources().getStringArray(R.array.enrollment_options);
        OnboardTypeAware.OnboardType[] types = OnboardTypeAware.OnboardType.values();
        // The labels follow the enum's order after NONE, which has no option.
        for (int i = 1; i < types.length; i++) {
            RadioButton option = new RadioButton(requireContext());
            option.setId(View.generateViewId());
            // The string array needs at least one label for each option, types.length - 1 in all.
            option.setText(labels[i - 1]);
            // Each pass captures its own type, so each listener reports its own option.
            OnboardTypeAware.OnboardType type = types[i];
            option.setOnCheckedChangeListener((button, checked) -> {
                // Switching from option 1 to option 2 fires unchecked for 1 and checked for 2, so
                // the host hears only types[2].
                if (checked) {
                    host.setOnboardType(type);
                }
            });
            options.addView(option);
        }
        return view;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return requireArguments().getInt("bg_color");
    }

    @Override
    public int getDefaultBackgroundColorRes() {
        return R.color.slidecolor0;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Before the view exists the colour is dropped; onCreateView applies the default colour.
        if (getView() != null) {
            getView().setBackgroundColor(backgroundColor);
        }
    }
}
