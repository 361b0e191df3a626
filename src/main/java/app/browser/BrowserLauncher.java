package app.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * The system WebView that the home page runs in: whether it is there, and work that waits for it.
 */
public abstract class BrowserLauncher {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** True when a WebView provider is installed. */
    public static boolean isReady(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || WebView.getCurrentWebViewPackage() != null;
    }

    /** Runs the work on the activity's UI thread now. */
    public static void runWhenReady(Activity activity, Runnable work) {
        activity.runOnUiThread(work);
    }

    /** Runs the work once the activity has finished setting up, after the current main-thread work. */
    public static void runAfterSetup(Activity activity, Runnable work) {
        mainHandler.post(() -> {
            if (!activity.isFinishing()) {
                work.run();
            }
        });
    }

    /** An activation starts from a fresh browser session. */
    public static void prepareActivation() {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
