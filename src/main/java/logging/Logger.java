package logging;

import android.util.Log;

/**
 * Writes to the Android log under the name of a category.
 */
public class Logger {
    private final String tag;

    public Logger(Object category) {
        this.tag = String.valueOf(category);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public static void warn(Object category, Class caller, String message) {
        Log.w(String.valueOf(category), caller.getSimpleName() + ": " + message);
    }
}
