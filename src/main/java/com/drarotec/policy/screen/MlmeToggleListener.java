package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

/**
 * Records the result as policy "MLME". A failure also passes false to the switch through setChecked before
 * the state is written.
 */
class MlmeToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;

    MlmeToggleListener(final PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override protected void onResult(final boolean success) {
        if (!success) {
            PreferenceFragment.getMlmePreference(fragment).setChecked(false);
        }
        PreferenceFragment.setPolicyState(fragment, "MLME", success);
    }
}
