/*
 * Wraps one Registry key, and every constructor ends in the private one, which seeds the key
 * through write and can mark it persistent. Reads pass through current(), which puts the default
 * in place of a missing value, and then through toBoolean or toLong, which turn whatever type is
 * stored into the type asked for. Writes pass through write, which keeps the key's existing
 * registry type, or uses the default's type for a new key. Most public methods are thin aliases of
 * a few core ones. Listeners added here are kept in a Vector, so removeListeners can detach
 * exactly those.
 */
package app.registry;

import app.task.TaskId;
import java.util.Vector;

/**
 * A named, typed Registry value with a default. Creating one registers the key with its default
 * when the registry does not hold it yet, and persists it when asked. Reads convert the stored
 * value to the type asked for; writes convert the new value to the key's type.
 */
public class PersistedValue {
    private final String key;
    /**
     * Sets the type that getValue returns and that writes use for an absent key, and supplies the
     * fallback number for text that does not parse.
     */
    private final ConfigValue defaultValue;
    /**
     * Raw Vector of RegistryListener holding only the listeners added through this instance.
     */
    private final Vector listeners = new Vector();

    public PersistedValue(String key, boolean value) {
        this(key, new ConfigValue(value), false, false);
    }

    public PersistedValue(String key, int value) {
        this(key, new ConfigValue(value), false, false);
    }

    public PersistedValue(String key, long value) {
        this(key, new ConfigValue(value), false, false);
    }

    public PersistedValue(String key, float value) {
        this(key, new ConfigValue(value), false, false);
    }

    public PersistedValue(String key, String value) {
        this(key, new ConfigValue(value), false, false);
    }

    public PersistedValue(String key, boolean value, boolean persist) {
        this(key, new ConfigValue(value), persist, false);
    }

    public PersistedValue(String key, int value, boolean persist) {
        this(key, new ConfigValue(value), persist, false);
    }

    public PersistedValue(String key, long value, boolean persist) {
        this(key, new ConfigValue(value), persist, false);
    }

    public PersistedValue(String key, float value, boolean persist) {
        this(key, new ConfigValue(value), persist, false);
    }

    public PersistedValue(String key, String value, boolean persist) {
        this(key, new ConfigValue(value), persist, false);
    }

    /**
     * With overwrite the value replaces what the registry holds, otherwise it is only the default.
     */
    public PersistedValue(String key, long value, boolean persist, boolean overwrite) {
        this(key, new ConfigValue(value), persist, overwrite);
    }

    private PersistedValue(String key, ConfigValue value, boolean persist, boolean overwrite) {
        this.key = key;
        this.defaultValue = value;
        Registry registry = Registry.getInstance();
        // Only the four-argument long constructor can pass overwrite; every other constructor
        // seeds the key only when the registry lacks it, so a value already stored is kept.
        if (overwrite || !registry.contains(key)) {
            write(value, -1);
        }
        // Runs whether or not the key was just seeded, so an existing key can also be made
        // persistent this way.
        if (persist) {
            registry.persist(key);
        }
    }

    public String getKey() {
        return this.key;
    }

    /**
     * The stored value, or the default when the key is absent.
     */
    private ConfigValue current() {
        ConfigValue value = Registry.getInstance().getEntry(this.key);
        // Type 0 counts as no stored value, so the default is read in its place; for that reason
        // isSet is false for an absent key.
        return value.getType() == 0 ? this.defaultValue : value;
    }

    /**
     * The value as the default's type: Boolean, Integer, Long, Float or String.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        // Switches on the default's type, not the stored one. With an int default and the text
        // "12" stored, this returns Integer 12 through toLong. Every type code other than 1 to 4
        // takes the String branch.
        switch (this.defaultValue.getType()) {
            case 1:
                return (T) Boolean.valueOf(getBoolean());
            case 2:
                return (T) Integer.valueOf(getInt());
            case 3:
                return (T) Long.valueOf(getLong());
            case 4:
                return (T) Float.valueOf(getFloat());
            default:
                return (T) getString();
        }
    }

    public <T> T get() {
        return getValue();
    }

    public boolean getBoolean() {
        return toBoolean(current());
    }

    public boolean isEnabled() {
        return getBoolean();
    }

    public boolean booleanValue() {
        return getBoolean();
    }

    public boolean getBooleanValue() {
        return getBoolean();
    }

    public int getInt() {
        // Narrows the long with a plain cast, so a stored long 4294967297 reads as 1.
        return (int) toLong(current());
    }

    public int getIntValue() {
        return getInt();
    }

    public long getLong() {
        return toLong(current());
    }

    public long getLongValue() {
        return getLong();
    }

    public float getFloat() {
        ConfigValue value = current();
        if (value.getType() == 4) {
            return value.getFloatValue();
        }
        if (value.getType() == 5) {
            try {
                return Float.parseFloat(value.getStringValue().trim());
            } catch (NumberFormatException e) {
                // Unparsable text falls back to the default's number, truncated by toLong: a float
                // default of 1.5 gives 1.0, and a text default gives 0.
                return this.defaultValue.getType() == 5 ? 0 : toLong(this.defaultValue);
            }
        }
        // Apart from floats and parsed text, every value comes through toLong and so has no
        // fraction.
        return toLong(value);
    }

    public String getString() {
        ConfigValue value = current();
        return value.getType() == 5 ? value.getStringValue() : value.valueAsString();
    }

    public String getStringValue() {
        return getString();
    }

    public boolean isNonZero() {
        return getLong() != 0;
    }

    /**
     * True when the value differs from the default.
     */
    public boolean isSet() {
        // Compares the text forms, so a stored value whose text equals the default's counts as not
        // set, even when its type differs.
        return !current().valueAsString().equals(this.defaultValue.valueAsString());
    }

    public boolean hasValue() {
        return isSet();
    }

    /**
     * Unlike isSet, this is true for a stored value equal to the default, such as one seeded by
     * the constructor.
     */
    public boolean exists() {
        return Registry.getInstance().contains(this.key);
    }

    public PersistedValue set(boolean value) {
        return write(new ConfigValue(value), -1);
    }

    public PersistedValue set(int value) {
        return write(new ConfigValue(value), -1);
    }

    public PersistedValue set(long value) {
        return write(new ConfigValue(value), -1);
    }

    public PersistedValue set(String value) {
        return write(new ConfigValue(value), -1);
    }

    public PersistedValue setValue(boolean value) {
        return set(value);
    }

    public PersistedValue setValue(int value) {
        return set(value);
    }

    public PersistedValue setValue(long value) {
        return set(value);
    }

    public PersistedValue setValue(String value) {
        return set(value);
    }

    /**
     * Writes at the given priority (a ConfigValue scope); a lower priority than the stored one is
     * ignored.
     */
    public PersistedValue setValue(boolean value, int priority) {
        return write(new ConfigValue(value), priority);
    }

    public PersistedValue setBoolean(boolean value, int priority) {
        return setValue(value, priority);
    }

    public PersistedValue put(boolean value) {
        return set(value);
    }

    public PersistedValue setInt(int value) {
        return set(value);
    }

    public PersistedValue setLong(long value) {
        return set(value);
    }

    public PersistedValue setString(String value) {
        return set(value);
    }

    /**
     * Makes the key persistent, so that it is stored now and on every later change.
     */
    public void save() {
        Registry.getInstance().persist(this.key);
    }

    public void commit() {
        save();
    }

    /**
     * Puts the default back.
     */
    public void reset() {
        // Goes through write, so the default is converted to the key's current stored type instead
        // of restoring the default's own type.
        write(this.defaultValue, -1);
    }

    public void clear() {
        reset();
    }

    /**
     * Drops the key from the registry and from storage.
     */
    public void remove() {
        // Afterwards, current() finds no entry and reads return the default until the key is
        // written again.
        Registry.getInstance().remove(this.key);
    }

    public void delete() {
        remove();
    }

    /**
     * The listener hears each change of the key; it is called at once when the key has a value.
     */
    public void addListener(RegistryListener listener) {
        this.listeners.addElement(listener);
        // The Vector entry lets removeListeners undo this later; listeners attached directly on
        // the Registry are not tracked here.
        Registry.getInstance().attachListener(this.key, listener);
    }

    /**
     * As addListener, with the listener tagged with the task that owns it.
     */
    public void addListener(TaskId owner, RegistryListener listener) {
        // A null owner clears any earlier tag.
        listener.tag = owner == null ? null : owner.getName();
        addListener(listener);
    }

    public void setListener(TaskId owner, RegistryListener listener) {
        addListener(owner, listener);
    }

    public void register(TaskId owner, RegistryListener listener) {
        addListener(owner, listener);
    }

    public void subscribe(TaskId owner, RegistryListener listener) {
        addListener(owner, listener);
    }

    public void attach(Object owner, RegistryListener listener) {
        // owner is not used, and the listener's tag is left as it was.
        addListener(listener);
    }

    /**
     * Removes every listener added through this value.
     */
    public void removeListeners() {
        // Detaches by this key only, then empties the Vector, so a second call finds nothing to
        // remove.
        for (int i = 0; i < this.listeners.size(); i++) {
            Registry.getInstance().removeListener(this.key, (RegistryListener) this.listeners.elementAt(i));
        }
        this.listeners.removeAllElements();
    }

    public void removeListener() {
        removeListeners();
    }

    public void clearListeners() {
        removeListeners();
    }

    public void detach() {
        removeListeners();
    }

    public void unsubscribe() {
        removeListeners();
    }

    public void unregister() {
        removeListeners();
    }

    public void release() {
        removeListeners();
    }

    public void close() {
        removeListeners();
    }

    /**
     * Stores the value under the key's type (or the default's, for a new key), converting it.
     */
    private PersistedValue write(ConfigValue value, int priority) {
        Registry registry = Registry.getInstance();
        int type = registry.getType(this.key);
        // An absent key (type 0) takes the default's type; otherwise the stored type wins. For
        // example, set("42") on a key stored as int writes the int 42.
        switch (type == 0 ? this.defaultValue.getType() : type) {
            case 1:
                registry.putBooleanWithPriority(this.key, toBoolean(value), priority);
                break;
            case 2:
                registry.putIntWithPriority(this.key, (int) toLong(value), priority);
                break;
            case 3:
                registry.putLongWithPriority(this.key, toLong(value), priority);
                break;
            case 4:
                // A value that is not a float goes through toLong, so the text "2.5" fails
                // Long.parseLong and the key gets the default's whole number instead.
                registry.putFloatWithPriority(this.key, value.getType() == 4 ? value.getFloatValue() : toLong(value), priority);
                break;
            case 6:
                // Json.parse gives null for text that is not a JSON object, and that null is what
                // gets put.
                registry.putObjectWithPriority(this.key, Json.parse(value.valueAsString()), priority);
                break;
            default:
                // Handles type 5 and every other type code not matched above.
                registry.putStringWithPriority(this.key, value.getType() == 5 ? value.getStringValue() : value.valueAsString(), priority);
                break;
        }
        return this;
    }

    private boolean toBoolean(ConfigValue value) {
        switch (value.getType()) {
            case 1:
                return value.getBoolValue();
            case 5:
                String text = value.getStringValue().trim();
                // Checks true and false first, ignoring case; any other text counts by its number.
                // So " 7 " is true and "0" is false, while unparsable text takes the default's
                // number from toLong.
                return text.equalsIgnoreCase("true") || (!text.equalsIgnoreCase("false") && toLong(value) != 0);
            case 0:
            case 6:
                // Absent or object values are true only when the default is a boolean true.
                return this.defaultValue.getType() == 1 && this.defaultValue.getBoolValue();
            default:
                return toLong(value) != 0;
        }
    }

    /**
     * Text that is no number gives the default's number.
     */
    private long toLong(ConfigValue value) {
        switch (value.getType()) {
            case 1:
                return value.getBoolValue() ? 1 : 0;
            case 2:
                return value.getIntValue();
            case 3:
                return value.getLongValue();
            case 4:
                // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
                return (long) value.getFloatValue();
            case 5:
                try {
                    return Long.parseLong(value.getStringValue().trim());
                } catch (NumberFormatException e) {
                    // A text default gives 0. Any other default yields its own number (types 1 to
                    // 4) or 0, so this fallback never recurses more than one level.
                    return value == this.defaultValue || this.defaultValue.getType() == 5 ? 0 : toLong(this.defaultValue);
                }
            default:
                return 0;
        }
    }
}
