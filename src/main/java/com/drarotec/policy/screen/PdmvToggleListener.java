package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

/**
 * Records the result as policy "PDMV". A failure also passes false to the switch through setChecked before
 * the state is written.
 */
class PdmvToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;

    PdmvToggleListener(final PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override protected void onResult(final boolean success) {
        if (!success) {
            PreferenceFragment.getPdmvPreference(fragment).setChecked(false);
        }
        PreferenceFragment.setPolicyState(fragment, "PDMV", success);
    }
}
