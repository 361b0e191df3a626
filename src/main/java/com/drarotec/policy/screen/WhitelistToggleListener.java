/*
 * Handles the first permission result for the whitelist. A failure records policy "PWLE" as off.
 * Success requests the Whitelist feature and records "PWLE" as on once that request answers,
 * whatever its outcome. No preference switch is changed here.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

class WhitelistToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;
    final PermissionManager permissionManager;

    WhitelistToggleListener(final PreferenceFragment fragment,
                            final PermissionManager permissionManager) {
        this.fragment = fragment;
        this.permissionManager = permissionManager;
    }

    @Override protected void onResult(final boolean success) {
        if (success) {
            permissionManager.requestFeature(PermissionManager.FeatureType.Whitelist, new PermissionManager.PermissionCallback() {
                @Override protected void onResult(final boolean success) {
                    PreferenceFragment.setPolicyState(fragment, "PWLE", true);
                }
            });
        } else {
            PreferenceFragment.setPolicyState(fragment, "PWLE", false);
        }
    }
}
