package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

/**
 * Records the result as policy "MDTME". A failure also passes false to the switch through setChecked
 * before the state is written.
 */
class MdtmeToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;

    MdtmeToggleListener(final PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override protected void onResult(final boolean success) {
        if (!success) {
            PreferenceFragment.getMdtmePreference(fragment).setChecked(false);
        }
        PreferenceFragment.setPolicyState(fragment, "MDTME", success);
    }
}
