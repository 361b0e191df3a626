package core;

import android.os.Bundle;

import acorn.core.SettingsKeys;

import java.util.HashMap;
import java.util.Map;

/**
 * The enrollment values that the device's management agent handed to the app (its app
 * configuration), kept for the enrollment wizard.
 */
public final class Registry {
    private static final Registry instance = new Registry();

    private final Map<String, String> params = new HashMap<>();

    public static Registry getInstance() {
        return instance;
    }

    public synchronized boolean hasSavedParams() {
        return !params.isEmpty();
    }

    public synchronized Map getSavedParams() {
        return new HashMap<>(params);
    }

    /** Keeps the configuration's values of the settings keys; a configuration replaces the last one. */
    public synchronized void saveParams(Bundle config) {
        params.clear();
        for (SettingsKeys.KeyDescriptor descriptor : SettingsKeys.getDescriptors()) {
            if (config != null && config.get(descriptor.name) != null) {
                params.put(descriptor.name, config.get(descriptor.name).toString());
            }
        }
    }
}
