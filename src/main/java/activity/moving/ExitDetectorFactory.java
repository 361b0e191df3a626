package activity.moving;

import android.content.Context;
import android.os.Build;

/**
 * Helper class to determine the most appropriate
 * instance of {@link ExitDetector} for the current
 * platform version.
 */
public abstract class ExitDetectorFactory {

    static volatile ExitDetector detector;
    static final Object lock = new Object();

    /**
     * The first context wins and later callers share one detector. ApplicationExitInfo needs API
     * 30 (R), so older versions use StoppedDetector.
     */
    public static ExitDetector getExitDetector(Context context) {
        if (detector == null) {
            // there is one exit detector per process, so get this once
            synchronized (lock) {
                if (detector == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        detector = new ApiExitDetector(context);
                    }
                    else {
                        detector = new StoppedDetector(context);
                    }
                }
            }
        }
        return detector;
    }

}
