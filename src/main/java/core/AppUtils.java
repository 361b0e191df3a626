package core;

import acorn.core.SessionUtils;

/** Small app-wide values: the time now and the name the app shows for the device. */
public final class AppUtils {
    private AppUtils() {
    }

    /** Milliseconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static String getDisplayName() {
        return SessionUtils.getDeviceName();
    }
}
