/*
 * Builds the dispatchers on Android: background work goes through a SerialExecutor wrapping the
 * given queue, the IO dispatcher is a coroutine dispatcher over that same serial executor, and
 * main-thread work is posted to a Handler on the main looper.
 */
package app.dispatch;

import executors.SerialExecutor;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainDispatcherProvider implements DispatcherProvider {
    private final SerialExecutor backgroundExecutor;
    private final CoroutineDispatcher ioDispatcher;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each command is posted to mainHandler, so it runs later on the main thread even when execute
     * is called from that thread.
     */
    private final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };

    public MainDispatcherProvider(Executor queue) {
        this.backgroundExecutor = new SerialExecutor(queue);
        this.ioDispatcher = ExecutorsKt.from(this.backgroundExecutor);
    }

    @Override
    public CoroutineDispatcher getIoDispatcher() {
        return ioDispatcher;
    }

    @Override
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    @Override
    public SerialExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }
}
