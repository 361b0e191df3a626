package com.drarotec.policy.permissions;

import android.os.Build;

import app.registry.PersistedValue;

/**
 *
 * Permission step that stores the result of a permission request and reports it
 * to the callback. Fine location on Android R and later is handed over to the
 * background upgrade request instead.
 *
 */
class LocationPermissionStep
    extends PermissionManager.PermissionStep
{
    final PermissionManager.PermissionRequest request;
    final PersistedValue value;
    final PermissionManager.PermissionCallback callback;
    final PermissionManager manager;

    /**
     * Constructor
     * 
     * @param manager the owning permission manager
     * @param permReq the permission requirements for this step
     * @param callback the result callback
     * @param value the persisted result
     */
    LocationPermissionStep( PermissionManager manager, PermissionManager.PermissionRequest permReq, PermissionManager.PermissionCallback callback, PersistedValue value)
    {
        this.manager = manager;
        this.request = permReq;
        this.callback = callback;
        this.value = value;
    }

    /**
     * Runs the step
     * @return false if the request was handed over to the background upgrade, otherwise true
     */
    @Override
    protected boolean checkPermission()
    {
        // Only fine location on Android R and later is diverted. Every other type, and fine
        // location on older versions, is checked and stored here.
        if (request.type() == PermissionManager.PermissionType.LocationFine) {
            // fine location on R and later continues with a request for
            // background access
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.requestPermission( PermissionManager.RequestMode.UpgradeBackground, callback);
                // Nothing is stored and the callback is not called here; the upgrade request gets
                // the same callback.
                return false;
            }
        } 
        
        boolean result = request.check();
        // The result is committed before the callback, so anything the callback runs sees the
        // stored value.
        PersistedValue val = value.put(result);
        val.commit();
        callback.onResult(result);

        return true;
    }

}
