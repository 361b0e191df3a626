package app.lanrilor;

import android.util.Log;

/** Fetches the SDK settings and profile that the agent pushed, and logs the profile. */
final class NotificationChannelFactory {
    private final SDKManager sdkManager;

    private NotificationChannelFactory(SDKManager sdkManager) {
        this.sdkManager = sdkManager;
    }

    static NotificationChannelFactory create(SDKManager sdkManager) {
        return new NotificationChannelFactory(sdkManager);
    }

    void fetchAndNotifySettings() {
        sdkManager.getSdkSettings();
        Log.i("LanriLorSDK", "SDK profile: " + sdkManager.getSdkProfile());
    }
}
