package com.drarotec.lib233.common;

import android.app.Activity;

/** Which activity of the app is in front, if any. */
public interface ActivityState {
    Activity getActivity();

    boolean isForeground();
}
