package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

/**
 * Records the result as policy "MPCAU". A failure also passes false to the switch through setChecked
 * before the state is written.
 */
class MpcauToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;

    MpcauToggleListener(final PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override protected void onResult(final boolean success) {
        if (!success) {
            PreferenceFragment.getMpcauPreference(fragment).setChecked(false);
        }
        PreferenceFragment.setPolicyState(fragment, "MPCAU", success);
    }
}
