package com.drarotec.lib233.common;

import android.content.Context;
import android.os.PowerManager;

import app.store.Completion;
import app.store.Platform;
import store.WakeLock;

/**
 * A partial wake lock held for one piece of work, taken when made (if asked) and released once,
 * when the work is complete.
 */
public class PowerWakeLock implements WakeLock, Completion {
    private final PowerManager.WakeLock lock;

    public PowerWakeLock(Platform platform, String name, boolean acquire) {
        this((Context) platform.getContext(), name, acquire);
    }

    public PowerWakeLock(Context context, String name, boolean acquire) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acorn:" + name);
        lock.setReferenceCounted(false);
        if (acquire) {
            lock.acquire();
        }
    }

    @Override
    public void release() {
        if (lock.isHeld()) {
            lock.release();
        }
    }

    @Override
    public void complete() {
        release();
    }
}
