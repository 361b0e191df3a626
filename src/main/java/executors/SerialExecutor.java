package executors;

import android.os.Looper;

import app.dispatch.GuardedExecutor;

import java.util.concurrent.Executor;

/**
 * Runs the commands one at a time, in the order they were given, on the delegate executor.
 */
public class SerialExecutor extends androidx.work.impl.utils.SerialExecutor implements GuardedExecutor {
    public SerialExecutor(Executor delegate) {
        super(delegate);
    }

    @Override
    public boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
