// Stand-in for AppIntro's SlidePolicy: a slide that can keep the user from moving on.
package com.github.appintro;

public interface SlidePolicy {
    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
