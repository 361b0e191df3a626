package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

/**
 * Records the result as policy "PANWD". A failure also passes false to the switch through setChecked
 * before the state is written.
 */
class PanwdToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;

    PanwdToggleListener(final PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override protected void onResult(final boolean success) {
        if (!success) {
            PreferenceFragment.getPanwdPreference(fragment).setChecked(false);
        }
        PreferenceFragment.setPolicyState(fragment, "PANWD", success);
    }
}
