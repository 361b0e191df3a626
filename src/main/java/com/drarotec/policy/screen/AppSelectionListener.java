/*
 * Callback that receives a chosen set of app filter items.
 */
package com.drarotec.policy.screen;

public interface AppSelectionListener {
    void onAppsSelected(AppFilterFragment.AppFilterItem[] appFilterItemArr);
}
