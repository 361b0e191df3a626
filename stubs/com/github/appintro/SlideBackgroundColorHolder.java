// Stand-in for AppIntro's SlideBackgroundColorHolder: a slide whose background colour the pager blends into the next one's.
package com.github.appintro;

public interface SlideBackgroundColorHolder {
    int getDefaultBackgroundColor();

    int getDefaultBackgroundColorRes();

    void setBackgroundColor(int backgroundColor);
}
