/*
 * Declares what a filter page host offers: its view, enabled state, reset, dismissal, change
 * notices, and selection through state listeners.
 */
package com.drarotec.policy.screen;

import android.view.View;

import app.rollover.RolloverCallback;

public interface FilterPageHost {
    void dismiss();

    View getView();

    boolean isEnabled();

    boolean isSelected(RolloverCallback.StateListener stateListener);

    void notifyChanged();

    void reset();

    void select(RolloverCallback.StateListener stateListener);
}
