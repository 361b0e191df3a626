package network;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration that device management hands the app (its managed app restrictions), loaded
 * once in the background. Until loading ends the properties are null.
 */
public final class NetworkState {
    private static NetworkState instance;

    private volatile boolean loading = true;
    private volatile Map properties;

    private NetworkState(final Application application) {
        new Thread(() -> {
            try {
                RestrictionsManager manager = (RestrictionsManager) application.getSystemService(Context.RESTRICTIONS_SERVICE);
                Bundle restrictions = manager == null ? null : manager.getApplicationRestrictions();
                if (restrictions != null) {
                    HashMap map = new HashMap();
                    for (String key : restrictions.keySet()) {
                        map.put(key, restrictions.get(key));
                    }
                    properties = map;
                }
            } finally {
                loading = false;
            }
        }, "managed-config").start();
    }

    public static synchronized NetworkState getInstance(Application application) {
        if (instance == null) {
            instance = new NetworkState(application);
        }
        return instance;
    }

    public boolean isLoading() {
        return loading;
    }

    /** The managed configuration, null while loading or when there is none. */
    public Map getProperties() {
        return properties;
    }

    /** True once a non-empty managed configuration has been loaded. */
    public boolean isValid() {
        Map map = properties;
        return map != null && !map.isEmpty();
    }
}
