package app.registry;

/**
 * Told by the ConfigStore of every value added, changed or removed (see Registry.addLoader).
 */
public interface SyncListener {
    /**
     * A changed value; sourceChangeOnly when only its scope changed.
     */
    void onValueUpdated(String key, ConfigValue value, boolean sourceChangeOnly);

    /**
     * A value added to the store.
     */
    void onValueChanged(String key, ConfigValue value);

    void onValueRemoved(String key);
}
