// Stand-in for AppIntro's AppIntroPageTransformerType: the animations between slides (only Fade is used).
package com.github.appintro;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public abstract class AppIntroPageTransformerType implements ViewPager.PageTransformer {
    private AppIntroPageTransformerType() {
    }

    /** The leaving slide fades out in place while the coming one fades in over it. */
    public static final class Fade extends AppIntroPageTransformerType {
        public static final Fade INSTANCE = new Fade();

        @Override
        public void transformPage(View page, float position) {
            if (position <= -1f || position >= 1f) {
                page.setTranslationX(0f);
                page.setAlpha(0f);
            } else {
                page.setTranslationX(-position * page.getWidth());
                page.setAlpha(1f - Math.abs(position));
            }
        }
    }
}
