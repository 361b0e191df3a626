/*
 * Turns a permission result into the "MDNDE" policy state. On failure the switch is unchecked
 * first, then the state is written and onMdndeChanged is called with the same result.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

class MdndeToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;

    MdndeToggleListener(final PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override protected void onResult(final boolean success) {
        if (!success) {
            PreferenceFragment.getMdndePreference(fragment).setChecked(false);
        }
        PreferenceFragment.setPolicyState(fragment, "MDNDE", success);
        PreferenceFragment.onMdndeChanged(fragment, success);
    }
}
