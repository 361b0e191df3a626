package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

/**
 * Records the result as policy "MIBO". A failure also passes false to the switch through setChecked before
 * the state is written.
 */
class MiboToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;

    MiboToggleListener(final PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override protected void onResult(final boolean success) {
        if (!success) {
            PreferenceFragment.getMiboPreference(fragment).setChecked(false);
        }
        PreferenceFragment.setPolicyState(fragment, "MIBO", success);
    }
}
