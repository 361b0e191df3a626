/*
 * Wraps PendingIntent.getBroadcast so that each broadcast PendingIntent built here carries
 * FLAG_IMMUTABLE.
 */
package broadcast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast PendingIntents, immutable as the platform requires.
 */
public final class PendingIntents {
    private PendingIntents() {
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent) {
        // With 0 passed as flags, FLAG_IMMUTABLE ends up as the only flag set.
        return getBroadcast(context, requestCode, intent, 0);
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        // FLAG_IMMUTABLE is ORed in, so the caller's own flags are kept alongside it.
        return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
