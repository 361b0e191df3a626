package com.drarotec.policy;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host device's Google Play services, installed and current; Robolectric's device has none.
 * Use with @Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common").
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesOnDevice {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
