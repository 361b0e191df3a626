package service;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The engine's service thread: work posted to it runs in order, off the main thread, between
 * start and stop. resume starts it again after a stop.
 */
public class AcornService {
    private HandlerThread thread;
    private Handler handler;

    public synchronized void start() {
        if (thread == null) {
            thread = new HandlerThread("AcornService");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    public void resume() {
        start();
    }

    /** Work posted while stopped starts the thread first. */
    public synchronized void post(Runnable runnable) {
        start();
        handler.post(runnable);
    }
}
