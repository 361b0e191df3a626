package platform;

import android.os.Build;
import android.util.Log;

/**
 * Build facts: the release stage of this build (1 development, 2 test, 4 release), the OS version
 * it runs on, and whether debug output is on.
 */
public abstract class OsVersionHelper {
    private static final int RELEASE = 4;

    public static int getVersion() {
        return RELEASE;
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The OS build: 1 for an AOSP build signed with test keys, 0 for a release build. */
    public static int getOsType() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys") ? 1 : 0;
    }

    /** True on Android releases before 8.0, which have no background execution limits. */
    public static boolean isLegacyOs() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /** The big account id this build comes with: none, it is set by enrollment. */
    public static String getBigAccountId() {
        return "";
    }

    /** Debug output is on when the "policy" log tag is loggable at DEBUG. */
    public static boolean isDebugEnabled() {
        return Log.isLoggable("policy", Log.DEBUG);
    }
}
