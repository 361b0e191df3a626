/*
 * An Executor that can also report whether the main thread is the current thread.
 */
package app.dispatch;

import java.util.concurrent.Executor;

public interface GuardedExecutor extends Executor {
    boolean isOnMainThread();
}
