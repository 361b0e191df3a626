package acorn.device;

import acorn.core.LibraryLoader;
import android.os.Build;

/**
 * The device and build facts that defect reports carry.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /**
     * The operating system and its version.
     */
    public static String getSessionId() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * The device's maker and model.
     */
    public static String getDeviceId() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The app's version.
     */
    public static String buildTag() {
        return LibraryLoader.getLibrary().getAppVersion();
    }
}
