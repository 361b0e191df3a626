/*
 * Handles the result of a first step for the auto SMS reply switch on PreferenceFragment. On
 * success it asks permissionManager for the AutoSmsReply feature and sends that second result to
 * the switch, to onAutoSmsReplyChanged and to policy key "PDARE". A failure at either step leaves
 * the switch unchecked.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

class AutoSmsReplyToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;
    final PermissionManager permissionManager;

    AutoSmsReplyToggleListener(final PreferenceFragment fragment,
                               final PermissionManager permissionManager) {
        this.fragment = fragment;
        this.permissionManager = permissionManager;
    }

    @Override protected void onResult(final boolean success) {
        // A failure skips the feature request. The switch gets setChecked(false), then
        // onAutoSmsReplyChanged(false) runs, then "PDARE" is recorded off.
        if (!success) {
            PreferenceFragment.getAutoSmsReplyPreference(fragment).setChecked(false);
            PreferenceFragment.onAutoSmsReplyChanged(fragment, false);
            PreferenceFragment.setPolicyState(fragment, "PDARE", false);
            return;
        }
        // This runs only after the first step succeeded. The nested callback passes its own
        // success through, so "PDARE" ends up true only when both steps succeed.
        permissionManager.requestFeature(PermissionManager.FeatureType.AutoSmsReply, new PermissionManager.PermissionCallback() {
            @Override protected void onResult(final boolean success) {
                if (!success) {
                    PreferenceFragment.getAutoSmsReplyPreference(fragment).setChecked(false);
                }
                PreferenceFragment.onAutoSmsReplyChanged(fragment, success);
                PreferenceFragment.setPolicyState(fragment, "PDARE", success);
            }
        });
    }
}
