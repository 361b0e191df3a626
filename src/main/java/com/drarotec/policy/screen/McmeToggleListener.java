/*
 * Turns a permission result into the "MCME" policy state. A failure unchecks the switch first,
 * then the state is recorded and onMcmeChanged gets the same result, in that order.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

class McmeToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;

    McmeToggleListener(final PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override protected void onResult(final boolean success) {
        if (!success) {
            PreferenceFragment.getMcmePreference(fragment).setChecked(false);
        }
        PreferenceFragment.setPolicyState(fragment, "MCME", success);
        PreferenceFragment.onMcmeChanged(fragment, success);
    }
}
