// Stand-in for AppIntro's AppIntro: an activity paging through the added slides, with skip (or back), next and done controls.
package com.github.appintro;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout is built in code here rather than inflated from AppIntro's resources, so the slide
 * indicator is a row of text characters instead of dot views, and the control labels are fixed
 * English words.
 */
public abstract class AppIntro extends MAMAppCompatActivity {
    /** Fixed, so that the slides the fragment manager restores find their pager again. */
    private static final int PAGER_ID = 0x00a1;

    private final List<Fragment> slides = new ArrayList<>();
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private TextView indicator;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;
    private boolean wizardMode;
    private boolean indicatorEnabled = true;
    private boolean colorTransitionsEnabled;
    private boolean systemBackButtonLocked;
    private int currentPosition = -1;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        pager = new ViewPager(this);
        pager.setId(PAGER_ID);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (colorTransitionsEnabled && position + 1 < slides.size()) {
                    blendColors(slides.get(position), slides.get(position + 1), offset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });

        skipButton = controlButton(v -> {
            if (wizardMode) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            } else {
                onSkipPressed(currentSlide());
            }
        });
        nextButton = controlButton(v -> {
            if (policyRespected(pager.getCurrentItem())) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        nextButton.setText("NEXT");
        doneButton = controlButton(v -> {
            if (policyRespected(pager.getCurrentItem())) {
                onDonePressed(currentSlide());
            }
        });
        doneButton.setText("DONE");
        indicator = new TextView(this);
        indicator.setTextColor(Color.WHITE);
        indicator.setGravity(Gravity.CENTER);

        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(0x40000000);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(skipButton);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(nextButton);
        bar.addView(doneButton);

        FrameLayout root = new FrameLayout(this);
        root.addView(pager);
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        updateControls();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!slides.isEmpty()) {
            select(pager.getCurrentItem());
        }
    }

    @Override
    public void onBackPressed() {
        if (systemBackButtonLocked) {
            return;
        }
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    /** Adds a slide after the others; a slide restored from a saved state takes its place. */
    public void addSlide(Fragment fragment) {
        Fragment restored = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + PAGER_ID + ":" + slides.size());
        slides.add(restored != null ? restored : fragment);
        adapter.notifyDataSetChanged();
        updateControls();
    }

    public void setTransformer(AppIntroPageTransformerType transformer) {
        pager.setPageTransformer(true, transformer);
    }

    /** In wizard mode the left control goes back a slide instead of skipping. */
    public void setWizardMode(boolean wizardMode) {
        this.wizardMode = wizardMode;
        updateControls();
    }

    public void setIndicatorEnabled(boolean indicatorEnabled) {
        this.indicatorEnabled = indicatorEnabled;
        updateControls();
    }

    public void setDoneText(CharSequence text) {
        doneButton.setText(text);
    }

    public void setColorTransitionsEnabled(boolean colorTransitionsEnabled) {
        this.colorTransitionsEnabled = colorTransitionsEnabled;
    }

    /** When locked, the system back key does nothing. */
    public void setSystemBackButtonLocked(boolean systemBackButtonLocked) {
        this.systemBackButtonLocked = systemBackButtonLocked;
    }

    public void setImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    protected void onDonePressed(Fragment currentFragment) {
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onPageSelected(int position) {
    }

    protected void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    private Button controlButton(View.OnClickListener listener) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(listener);
        return button;
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    /** A slide whose policy isn't respected is told so, and keeps the user on it. */
    private boolean policyRespected(int position) {
        Fragment slide = position < slides.size() ? slides.get(position) : null;
        if (slide instanceof SlidePolicy && !((SlidePolicy) slide).isPolicyRespected()) {
            ((SlidePolicy) slide).onUserIllegallyRequestedNextPage();
            return false;
        }
        return true;
    }

    private void select(int position) {
        if (position == currentPosition) {
            return;
        }
        // Here a forward swipe off a slide whose policy is unmet lands first and is then undone by
        // setting the pager back, unlike AppIntro's own pager, which stops such a swipe while it
        // happens.
        if (currentPosition >= 0 && position > currentPosition && !policyRespected(currentPosition)) {
            pager.setCurrentItem(currentPosition);
            return;
        }
        Fragment oldSlide = currentPosition >= 0 && currentPosition < slides.size() ? slides.get(currentPosition) : null;
        currentPosition = position;
        updateControls();
        onPageSelected(position);
        onSlideChanged(oldSlide, slides.get(position));
    }

    private void blendColors(Fragment from, Fragment to, float offset) {
        if (from instanceof SlideBackgroundColorHolder && to instanceof SlideBackgroundColorHolder) {
            int color = (Integer) argbEvaluator.evaluate(offset,
                    ((SlideBackgroundColorHolder) from).getDefaultBackgroundColor(),
                    ((SlideBackgroundColorHolder) to).getDefaultBackgroundColor());
            ((SlideBackgroundColorHolder) from).setBackgroundColor(color);
            ((SlideBackgroundColorHolder) to).setBackgroundColor(color);
        }
    }

    private void updateControls() {
        int position = pager.getCurrentItem();
        boolean last = position >= slides.size() - 1;
        skipButton.setText(wizardMode ? "BACK" : "SKIP");
        skipButton.setVisibility((wizardMode ? position > 0 : !last) ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < slides.size(); i++) {
            dots.append(i == position ? "\u25cf " : "\u25cb ");
        }
        indicator.setText(dots.toString().trim());
        indicator.setVisibility(indicatorEnabled ? View.VISIBLE : View.INVISIBLE);
    }
}
