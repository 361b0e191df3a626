package mam;

/** The app that brings Intune app protection to the device. */
public final class MamAppInfo {
    private MamAppInfo() {
    }

    /** Package of the Intune Company Portal. */
    public static String getPackageName() {
        return "com.microsoft.windowsintune.companyportal";
    }
}
