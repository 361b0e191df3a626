package logmanager;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * The LanriLor SDK's log file, which the app hands to the agent for upload. The SDK's errors go to
 * it while logging is enabled (from a log request of the agent until its upload).
 */
public final class LogManagerImpl {
    private static File logFile;
    private static boolean enabled;
    private static boolean flushPending;

    private LogManagerImpl() {
    }

    public static synchronized void initialize(Context context) {
        logFile = new File(context.getFilesDir(), "lanrilor-sdk.log");
    }

    public static synchronized boolean isInitialized() {
        return logFile != null;
    }

    public static synchronized void setEnabled(boolean on) {
        enabled = on;
    }

    public static void error(String message, Exception e) {
        Log.e("LanriLorSDK", message, e);
        write("E " + message + ": " + e);
    }

    /** Appends a line (with its time); the upload then has new lines to flush. */
    private static synchronized void write(String line) {
        if (logFile == null || !enabled) {
            return;
        }
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(new Date() + " " + line + "\n");
            flushPending = true;
        } catch (IOException e) {
            Log.e("LanriLorSDK", "the SDK log can't be written", e);
        }
    }

    /** The log file opened for reading, or null while there is none. */
    public static synchronized ParcelFileDescriptor getLogFileDescriptor() {
        if (logFile == null || !logFile.exists()) {
            return null;
        }
        try {
            return ParcelFileDescriptor.open(logFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static synchronized boolean isFlushPending() {
        return flushPending;
    }

    public static synchronized void setFlushPending(boolean pending) {
        flushPending = pending;
    }
}
