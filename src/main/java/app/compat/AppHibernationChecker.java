package app.compat;

import android.content.Context;
import android.os.Build;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The app's hibernation (unused-app restrictions) status: 1 when the platform has none (before
 * R), 2 when the app is exempt, 4 when restricted on R and 5 from S on. The status is known at
 * once, so the future is already done.
 */
public abstract class AppHibernationChecker {
    public static ListenableFuture<Integer> getRestrictionsStatus(Context context) {
        final int status;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            status = 1;
        } else if (context.getPackageManager().isAutoRevokeWhitelisted()) {
            status = 2;
        } else {
            status = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 5 : 4;
        }
        return new ListenableFuture<Integer>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterrupt) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public Integer get() {
                return status;
            }

            @Override
            public Integer get(long timeout, TimeUnit unit) {
                return status;
            }
        };
    }
}
