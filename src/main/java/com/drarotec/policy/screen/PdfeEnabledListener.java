/*
 * Permission callback that writes policy "PDFE" through PreferenceFragment.setPolicyState when the
 * result arrives, and updates no preference switch.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

class PdfeEnabledListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;

    PdfeEnabledListener(final PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override protected void onResult(final boolean success) {
        // the policy is enabled whatever the result
        PreferenceFragment.setPolicyState(fragment, "PDFE", true);
    }
}
