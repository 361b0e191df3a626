/*
 * Abstract client base that keeps a process-wide set of registered clients and declares callback
 * interfaces that only re-extend internal ones. Looper access and call execution are left to
 * subclasses, while registerListener and connect throw UnsupportedOperationException unless a
 * subclass overrides them.
 */
package app.result;

import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import app.internal.Listener;

public abstract class ApiClient
{
    /**
     * The set is backed by a WeakHashMap, so a client drops out once nothing else refers to it.
     */
    private static final Set registeredClients = Collections.newSetFromMap(new WeakHashMap());

    public interface ConnectionCallbacks extends
            app.internal.ConnectionCallbacks
    {
    }

    public interface ConnectionFailedListener extends
            app.internal.ConnectionFailedListener
    {
    }

    public static Set getRegisteredClients()
    {
        synchronized (registeredClients)
        {
            return registeredClients;
        }
    }

    public abstract Looper getLooper();

    public boolean registerListener(Listener listener)
    {
        throw new UnsupportedOperationException();
    }

    public void connect()
    {
        throw new UnsupportedOperationException();
    }

    public abstract com.google.android.gms.common.api.internal.a_2 execute(com.google.android.gms.common.api.internal.a_2 call);
}
