/*
 * Two-step handler for the vehicle movement switch. The first result decides whether the
 * DetectVehicleMovement permission is requested, and the second result is recorded as policy
 * "MARE". The switch is unchecked when either step fails.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.permissions.PermissionManager;

class VehicleMovementToggleListener extends PermissionManager.PermissionCallback {

    final PreferenceFragment fragment;
    final PermissionManager permissionManager;

    VehicleMovementToggleListener(final PreferenceFragment fragment,
                                  final PermissionManager permissionManager) {
        this.fragment = fragment;
        this.permissionManager = permissionManager;
    }

    /**
     * On failure the switch gets setChecked(false), "MARE" is recorded off and no permission is requested.
     */
    @Override protected void onResult(final boolean success) {
        if (!success) {
            PreferenceFragment.getVehicleMovementPreference(fragment).setChecked(false);
            PreferenceFragment.setPolicyState(fragment, "MARE", false);
            return;
        }
        // The inner success shadows the outer one, which is always true at this point, so "MARE"
        // records the outcome of the permission request itself.
        permissionManager.requestPermission(PermissionManager.PermissionType.DetectVehicleMovement, new PermissionManager.PermissionCallback() {
            @Override protected void onResult(final boolean success) {
                if (!success) {
                    PreferenceFragment.getVehicleMovementPreference(fragment).setChecked(false);
                }
                PreferenceFragment.setPolicyState(fragment, "MARE", success);
            }
        });
    }
}
