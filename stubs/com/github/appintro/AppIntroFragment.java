// Stand-in for AppIntro's AppIntroFragment: a slide showing a title, an image and a description on a background colour.
package com.github.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AppIntroFragment extends Fragment implements SlideBackgroundColorHolder {
    public static AppIntroFragment newInstance(CharSequence title, CharSequence description, int imageDrawable,
                                               int backgroundColor) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("description", description);
        args.putInt("image", imageDrawable);
        args.putInt("color", backgroundColor);
        AppIntroFragment slide = new AppIntroFragment();
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int color = args.getInt("color");
        int textColor = Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE;
        int pad = (int) (24 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad * 3);
        layout.setBackgroundColor(color);

        TextView title = new TextView(requireContext());
        title.setText(args.getCharSequence("title"));
        title.setTextSize(24);
        title.setTextColor(textColor);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        ImageView image = new ImageView(requireContext());
        if (args.getInt("image") != 0) {
            image.setImageResource(args.getInt("image"));
        }
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView description = new TextView(requireContext());
        description.setText(args.getCharSequence("description"));
        description.setTextSize(16);
        description.setTextColor(textColor);
        description.setGravity(Gravity.CENTER);
        layout.addView(description);
        return layout;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return requireArguments().getInt("color");
    }

    /** The colour is given as a value, not as a resource. */
    @Override
    public int getDefaultBackgroundColorRes() {
        return 0;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        if (getView() != null) {
            getView().setBackgroundColor(backgroundColor);
        }
    }
}
