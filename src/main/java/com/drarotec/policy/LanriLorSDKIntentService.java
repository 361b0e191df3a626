package com.drarotec.policy;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import acorn.core.SessionUtils;

import app.lanrilor.LanriLorIntentService;
import app.lanrilor.SDKManager;

import clearing.ClearAppRequestCode;

import core.Registry;

import responsemodels.AppInfo;
import responsemodels.DeviceInfo;

/**
 * What the app does with the LanriLor agent's messages: the agent's app configuration gives the
 * enrollment values that the LanriLor wizard takes, and a clear request ends the enrollment.
 */
public class LanriLorSDKIntentService extends LanriLorIntentService {
    private static final String TAG = "LanriLorSDK";

    @Override
    protected void onAppConfigChanged(Bundle appConfig) {
        Registry.getInstance().saveParams(appConfig);
    }

    /** Once the agent has enrolled the device, its app configuration is there to read. */
    @Override
    protected void onEnrollmentComplete(Context context, String broadcastFrom) {
        Log.i(TAG, "Enrollment completed by " + broadcastFrom);
        try {
            onAppConfigChanged(SDKManager.initialize(context).getSdkBundle());
        } catch (Exception e) {
            Log.e(TAG, "the app configuration could not be read from the agent", e);
        }
    }

    @Override
    protected void onClearAppData(Context context, ClearAppRequestCode requestCode) {
        Log.i(TAG, "Clearing the enrollment: " + requestCode);
        SessionUtils.clearAccountData();
        SessionUtils.resetProvisionedState();
        Registry.getInstance().saveParams(null);
    }

    @Override
    protected void onAnchorAppStatus(Context context, DeviceInfo deviceInfo) {
        Log.i(TAG, "Anchor app status received");
    }

    @Override
    protected void onAnchorAppUpgraded(Context context, boolean isUpgrade) {
        Log.i(TAG, "Anchor app " + (isUpgrade ? "upgraded" : "removed"));
    }

    @Override
    protected void onApplicationProfile(Context context, String profileId, AppInfo appInfo) {
        Log.i(TAG, "Application profile " + profileId + " received");
    }
}
