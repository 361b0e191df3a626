/*
 * Declares a string-keyed store of ConfigValue entries with put, get, remove, clear and key
 * listing.
 */
package app.store;

import app.registry.ConfigValue;

public interface KeyValueStore {
    void clear();

    boolean remove(String str);

    ConfigValue get(String str);

    boolean put(String str, ConfigValue value);

    String[] keys();
}
