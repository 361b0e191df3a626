/*
 * Keeps a receiver for package installs and removals registered for exactly as long as this device
 * admin service lives: onCreate registers it on the application context and onDestroy unregisters
 * it.
 */
package com.drarotec.policy.device;

import android.app.admin.DeviceAdminService;
import android.content.Intent;
import android.content.IntentFilter;

import activity.moving.PackageChangeReceiver;

import app.intents.ReceiverRegistration;

/**
 * A device admin service.
 *
 * <p>This implementation registers a broadcast receiver for handling
 * the installation and removal of applications while the service is alive.</p>
 */
public class CogDeviceAdminService extends DeviceAdminService {

    private ReceiverRegistration packageReceiver;

    private void registerPackageReceiver() {
        final IntentFilter filterAdded = new IntentFilter();
        filterAdded.addAction(Intent.ACTION_PACKAGE_ADDED);
        filterAdded.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filterAdded.addDataScheme("package");

        packageReceiver = new ReceiverRegistration(new PackageChangeReceiver(),
                                                              filterAdded);
        packageReceiver.registerGlobal(getApplicationContext());
    }

    private void unregisterPackageReceiver() {
        // The null check and reset make a second call, or a call after registration never ran, do
        // nothing.
        if (packageReceiver != null) {
            packageReceiver.unregister();
            packageReceiver = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerPackageReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterPackageReceiver();
    }
}
