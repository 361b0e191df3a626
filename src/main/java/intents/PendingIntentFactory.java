package intents;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Creates pending intents. From API 31 one of FLAG_MUTABLE and FLAG_IMMUTABLE is required: where the
 * caller gives neither, the intent is mutable, since the system or Play services add extras to it
 * (activity results, proximity alerts, scan results). Activities are opened immutable.
 */
public abstract class PendingIntentFactory {

    private static int mutability(int flags) {
        if (Build.VERSION.SDK_INT >= 31 && (flags & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE)) == 0) {
            return flags | PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent) {
        return getActivityWithFlags(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return getActivityWithFlags(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getActivityCompat(Context context, int requestCode, Intent intent) {
        return getActivity(context, requestCode, intent);
    }

    public static PendingIntent getActivityWithFlags(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, mutability(flags));
    }

    public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getService(context, requestCode, intent, mutability(flags));
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent) {
        return getBroadcast(context, requestCode, intent, 0);
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, mutability(flags));
    }

    /** For alarms, which need no extras added: immutable. */
    public static PendingIntent getAlarmBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
