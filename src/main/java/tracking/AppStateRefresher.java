/*
 * Keeps one instance per process, bound to the application context. refresh asks ActivationHelper
 * for the standby bucket and logs it only when it differs from the last one read.
 */
package tracking;

import android.content.Context;

import app.activation.ActivationHelper;
import app.defect.AppLogger;
import app.defect.Subsystem;

/**
 * Keeps the app's standby state as the system last reported it, and logs each change.
 */
public class AppStateRefresher {
    private static AppStateRefresher instance;

    private final AppLogger logger = new AppLogger(Subsystem.MAIN);
    private final Context context;
    private String standbyBucket;

    private AppStateRefresher(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Once the instance exists, the context passed by later calls is ignored.
     */
    public static synchronized AppStateRefresher getInstance(Context context) {
        if (instance == null) {
            instance = new AppStateRefresher(context);
        }
        return instance;
    }

    public void refresh() {
        String bucket = ActivationHelper.getAppStandbyBucket2(context);
        // The first refresh always logs because the stored bucket starts null; the helper must not
        // return null.
        if (!bucket.equals(standbyBucket)) {
            logger.info(this, "app standby bucket is now " + bucket);
            standbyBucket = bucket;
        }
    }
}
