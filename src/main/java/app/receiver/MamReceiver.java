package app.receiver;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

/**
 * A broadcast receiver bound to its filter, registered with the system (exported or private) or
 * with the app's local broadcasts, and unregistered from whichever it was registered with.
 */
public class MamReceiver {
    private final MAMBroadcastReceiver receiver;
    private final IntentFilter filter;
    private Context context;
    private boolean local;

    public MamReceiver(MAMBroadcastReceiver receiver, IntentFilter filter) {
        this.receiver = receiver;
        this.filter = filter;
    }

    /** Receives system broadcasts as well as the app's own. */
    public synchronized void register(Context context) {
        register(context, false, Context.RECEIVER_EXPORTED);
    }

    /** Receives broadcasts sent only within this app through LocalBroadcastManager. */
    public synchronized void registerLocal(Context context) {
        register(context, true, 0);
    }

    /** Receives only broadcasts that this app sends. */
    public synchronized void registerPrivate(Context context) {
        register(context, false, Context.RECEIVER_NOT_EXPORTED);
    }

    private void register(Context context, boolean local, int flags) {
        unregister();
        this.context = context;
        this.local = local;
        if (local) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } else if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, flags);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Does nothing when not registered. */
    public synchronized void unregister() {
        if (context == null) {
            return;
        }
        if (local) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } else {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // the system no longer holds it
            }
        }
        context = null;
    }
}
