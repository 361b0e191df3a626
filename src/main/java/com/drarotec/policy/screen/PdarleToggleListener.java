package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

/**
 * Records the result as policy "PDARLE". A failure also passes false to the switch through setChecked
 * before the state is written.
 */
class PdarleToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;

    PdarleToggleListener(final PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override protected void onResult(final boolean success) {
        if (!success) {
            PreferenceFragment.getPdarlePreference(fragment).setChecked(false);
        }
        PreferenceFragment.setPolicyState(fragment, "PDARLE", success);
    }
}
