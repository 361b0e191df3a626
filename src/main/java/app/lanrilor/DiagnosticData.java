package app.lanrilor;

import android.os.Build;
import android.util.Log;

/** The app's side of the agent's diagnostics: the device data written to the log that the agent collects. */
final class DiagnosticData {
    private DiagnosticData() {
    }

    static void collect() {
        Log.i("LanriLorSDK", "Diagnostics: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")");
    }
}
