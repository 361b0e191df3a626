package app.intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A receiver with its filter, registered with the system (global) or with the process's local
 * broadcasts (local) until unregister removes it from both.
 */
public class ReceiverRegistration {
    private final BroadcastReceiver receiver;
    private final IntentFilter filter;
    private Context globalContext;
    private Context localContext;

    public ReceiverRegistration(BroadcastReceiver receiver, IntentFilter filter) {
        this.receiver = receiver;
        this.filter = filter;
    }

    /** Other apps' broadcasts reach it too, so it is exported. */
    public void registerGlobal(Context context) {
        globalContext = context;
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void registerLocal(Context context) {
        localContext = context;
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregister() {
        if (globalContext != null) {
            globalContext.unregisterReceiver(receiver);
            globalContext = null;
        }
        if (localContext != null) {
            LocalBroadcastManager.getInstance(localContext).unregisterReceiver(receiver);
            localContext = null;
        }
    }
}
