/*
 * Holds the process-wide table of typed configuration values, each with a priority scope and a
 * persistence flag, backed by the store that LibraryLoader.getLibrary().getClock() returns. The
 * typed put methods share one pattern: resolve a missing priority, refuse writes below the current
 * entry's priority unless forced, reject a type change with a RuntimeException, write the new
 * value into the ConfigStore, and mirror it to the backing store when the entry is persistent.
 * Reads return null or a default rather than throwing, and listener and sync-hook calls are handed
 * straight to the ConfigStore. Construction either loads the backing store or, when its stored
 * version does not match, resets it first.
 */
package app.registry;

import acorn.core.LibraryLoader;
import app.defect.AppLogger;
import app.defect.Subsystem;
import java.util.Enumeration;
import java.util.Vector;

public class Registry {
    /**
     * Created on the first getInstance call and shared from then on.
     */
    private static Registry instance;
    private final AppLogger log;
    /**
     * In-memory table of ConfigValues keyed by name; every read and write in this class goes
     * through it.
     */
    final ConfigStore entries;

    private Registry() {
        this.entries = new ConfigStore();
        this.log = new AppLogger(Subsystem.REGISTRY);
        // The backing store must hold REGVERSION with int value 3; if it is absent or different,
        // reset(true) clears the store and writes that marker, otherwise the stored entries are
        // loaded directly. Both paths end in loadFromStorage.
        ConfigValue version = LibraryLoader.getLibrary().getClock().get("REGVERSION");
        if (version == null || version.getIntValue() != 3) {
            reset(true);
        } else {
            loadFromStorage();
        }
    }

    /**
     * The first call builds the instance, which reads or resets the backing store; later calls
     * return that same object.
     */
    public static synchronized Registry getInstance() {
        Registry registry;
        synchronized (Registry.class) {
            if (instance == null) {
                instance = new Registry();
            }
            registry = instance;
        }
        return registry;
    }

    private void loadFromStorage() {
        // A null key array means nothing is stored, and the table is left as it is.
        String[] keys = LibraryLoader.getLibrary().getClock().keys();
        if (keys != null) {
            for (String key : keys) {
                this.entries.setValue(key, LibraryLoader.getLibrary().getClock().get(key));
            }
        }
    }

    public final boolean putString(String key, String v) {
        return putStringWithPriority(key, v, -1);
    }

    public final boolean putStringWithPriority(String key, String v, int priority) {
        return putStringForced(key, v, priority, false);
    }

    /**
     * Example: an entry with scope 32 refuses putStringWithPriority(key, v, 4) and returns false,
     * while priority 32 or higher replaces it; with forced set the scope check is skipped but the
     * type check still applies.
     */
    public final boolean putStringForced(String key, String v, int priority, boolean forced) {
        boolean persist;
        if (v != null) {
            ConfigValue cur = this.entries.getValue(key);
            if (cur != null) {
                // -1 keeps the existing scope, so a plain putString never changes an entry's
                // priority.
                if (priority == -1) {
                    priority = cur.getScope();
                }
                if (!forced && cur.getScope() > priority) {
                    return false;
                }
                // The type check comes after the priority check, so a lower-priority write of the
                // wrong type returns false instead of throwing.
                if (cur.getType() != 5) {
                    throw new RuntimeException("STRING type mismatch: key: " + key + "registry type: " + cur.getType());
                }
                // The new value takes over the old entry's persistence flag; a key created here
                // starts non-persistent and, with -1, gets priority 1.
                persist = cur.getFlag();
            } else {
                persist = false;
                if (priority == -1) {
                    priority = 1;
                }
            }
            ConfigValue nv = new ConfigValue(v, priority);
            nv.setFlag(persist);
            boolean ov = this.entries.setValue(key, nv);
            // Because the flag was copied from the old entry, a persistent value is rewritten to
            // the backing store only when setValue returns true; a failed write is logged and the
            // in-memory value is kept.
            if (nv.getFlag()) {
                if ((ov || !persist) && !LibraryLoader.getLibrary().getClock().put(key, nv)) {
                    this.log.error(this, "unable to persist registry entry with key: " + key + " value: " + nv.toString());
                }
            } else if (persist && !LibraryLoader.getLibrary().getClock().remove(key)) {
                this.log.error(this, "unable to remove old persistent registry entry with key: " + key);
            }
            // The result is the store's setValue answer, so false can mean either a refused write
            // or a false from setValue.
            return ov;
        }
        // A null value throws instead of being stored, so callers must check before calling.
        throw new RuntimeException("Cannot put a null string value in the registry (for key: " + key + ")");
    }

    public final boolean putObject(String key, JsonConvertible v) {
        return putObjectWithPriority(key, v, -1);
    }

    public final boolean putObjectWithPriority(String key, JsonConvertible v, int priority) {
        return putObjectForced(key, v, priority, false);
    }

    /**
     * Same steps as putStringForced for object entries (type 6); a null value throws.
     */
    public final boolean putObjectForced(String key, JsonConvertible v, int priority, boolean forced) {
        boolean persist;
        if (v != null) {
            ConfigValue cur = this.entries.getValue(key);
            if (cur != null) {
                if (priority == -1) {
                    priority = cur.getScope();
                }
                if (!forced && cur.getScope() > priority) {
                    return false;
                }
                if (cur.getType() != 6) {
                    throw new RuntimeException("OBJECT type mismatch: key: " + key + "registry type: " + cur.getType());
                }
                persist = cur.getFlag();
            } else {
                persist = false;
                if (priority == -1) {
                    priority = 1;
                }
            }
            ConfigValue nv = new ConfigValue(v, priority);
            nv.setFlag(persist);
            boolean ov = this.entries.setValue(key, nv);
            if (nv.getFlag()) {
                if ((ov || !persist) && !LibraryLoader.getLibrary().getClock().put(key, nv)) {
                    this.log.error(this, "unable to persist registry entry with key: " + key + " value: " + nv.toString());
                }
            } else if (persist && !LibraryLoader.getLibrary().getClock().remove(key)) {
                this.log.error(this, "unable to remove old persistent registry entry with key: " + key);
            }
            return ov;
        }
        throw new RuntimeException("Cannot put a null string value in the registry (for key: " + key + ")");
    }

    /**
     * Unlike the typed puts, the scope and persistence flag come from v itself and no -1 priority
     * is resolved. That lets it change persistence: a persistent v is written to the backing store
     * when setValue returns true or the old entry was not persistent, and a non-persistent v
     * replacing a persistent entry deletes the stored copy.
     */
    public final boolean putEntry(String key, ConfigValue v, boolean forced) {
        if (v != null) {
            boolean persist = false;
            ConfigValue cur = this.entries.getValue(key);
            if (cur != null) {
                if (!forced && cur.getScope() > v.getScope()) {
                    return false;
                }
                if (cur.getType() != v.getType()) {
                    throw new RuntimeException("type mismatch: key: " + key + "registry type: " + cur.getType() + " value type: :" + v.getType());
                }
                persist = cur.getFlag();
            }
            boolean ov = this.entries.setValue(key, v);
            if (v.getFlag()) {
                if ((ov || !persist) && !LibraryLoader.getLibrary().getClock().put(key, v)) {
                    this.log.error(this, "unable to persist registry entry with key: " + key + " value: " + v.toString());
                }
            } else if (persist && !LibraryLoader.getLibrary().getClock().remove(key)) {
                this.log.error(this, "unable to remove old persistent registry entry with key: " + key);
            }
            return ov;
        }
        throw new RuntimeException("Cannot put a null registry value in the registry (for key: " + key + ")");
    }

    public final boolean putBoolean(String key, boolean v) {
        return putBooleanWithPriority(key, v, -1);
    }

    public final boolean putBooleanWithPriority(String key, boolean v, int priority) {
        return putBooleanForced(key, v, priority, false);
    }

    /**
     * Same steps as putStringForced for boolean entries (type 1); there is no null case since the
     * value is primitive.
     */
    public final boolean putBooleanForced(String key, boolean v, int priority, boolean forced) {
        boolean persist;
        ConfigValue cur = this.entries.getValue(key);
        if (cur != null) {
            if (priority == -1) {
                priority = cur.getScope();
            }
            if (!forced && cur.getScope() > priority) {
                return false;
            }
            if (cur.getType() != 1) {
                throw new RuntimeException("BOOLEAN type mismatch: key: " + key + "registry type: " + cur.getType());
            }
            persist = cur.getFlag();
        } else {
            persist = false;
            if (priority == -1) {
                priority = 1;
            }
        }
        ConfigValue nv = new ConfigValue(v, priority);
        nv.setFlag(persist);
        boolean ov = this.entries.setValue(key, nv);
        if (nv.getFlag()) {
            if ((ov || !persist) && !LibraryLoader.getLibrary().getClock().put(key, nv)) {
                this.log.error(this, "unable to persist registry entry with key: " + key + " value: " + nv.toString());
            }
        } else if (persist && !LibraryLoader.getLibrary().getClock().remove(key)) {
            this.log.error(this, "unable to remove old persistent registry entry with key: " + key);
        }
        return ov;
    }

    /**
     * A persistent entry's stored copy is removed first, ignoring whether that succeeds, then the
     * in-memory entry. Returns false only when the key is absent.
     */
    public final boolean remove(String key) {
        ConfigValue cur = this.entries.getValue(key);
        if (cur == null) {
            return false;
        }
        if (cur.getFlag()) {
            LibraryLoader.getLibrary().getClock().remove(key);
        }
        this.entries.remove(key);
        return true;
    }

    public final boolean removeListener(String key, RegistryListener listener) {
        return removeListenerEx(key, listener, true);
    }

    public final boolean removeListenerEx(String key, RegistryListener listener, boolean getExisting) {
        return this.entries.removeSubscriber(key, listener, getExisting);
    }

    /**
     * Absent keys report 1, the same priority a typed put gives a new key when called with -1.
     */
    public int getPriority(String key) {
        ConfigValue cur = this.entries.getValue(key);
        if (cur != null) {
            return cur.getScope();
        }
        return 1;
    }

    /**
     * Returns 0 when the key has no entry; ConfigLoader uses this to spot new keys.
     */
    public final int getType(String key) {
        ConfigValue cur = this.entries.getValue(key);
        if (cur != null) {
            return cur.getType();
        }
        return 0;
    }

    public final void attachListener(String key, RegistryListener listener) {
        this.entries.subscribe(key, listener);
    }

    public void addLoader(SyncListener listener) {
        this.entries.setSyncHook(listener);
    }

    /**
     * deactivateAll runs first in both cases, and loadFromStorage refills the table from the
     * backing store at the end.
     */
    public final void reset(boolean includeBigAccountID) {
        this.entries.deactivateAll();
        if (includeBigAccountID) {
            // bigAccountId is read before clear and written back, so it is the only earlier stored
            // entry that survives a full reset.
            ConfigValue id = LibraryLoader.getLibrary().getClock().get("bigAccountId");
            LibraryLoader.getLibrary().getClock().clear();
            if (id != null) {
                LibraryLoader.getLibrary().getClock().put("bigAccountId", id);
            }
            // Writing the version marker makes a later construction take the load path rather than
            // resetting again.
            LibraryLoader.getLibrary().getClock().put("REGVERSION", new ConfigValue(3));
        }
        loadFromStorage();
    }

    /**
     * Only the stored copy is dropped; the value stays in memory, and later typed puts inherit the
     * cleared flag. Nothing happens for an absent or already non-persistent key.
     */
    public final void makeTransient(String key) {
        ConfigValue value = this.entries.getValue(key);
        if (value != null && value.getFlag()) {
            value.setFlag(false);
            LibraryLoader.getLibrary().getClock().remove(key);
        }
    }

    public final boolean contains(String key) {
        return this.entries.contains(key);
    }

    /**
     * Typed getters return null when the key is absent or holds another type; no conversion is
     * tried, so getInteger on a long entry gives null.
     */
    public final Boolean getBoolean(String key) {
        ConfigValue cur = this.entries.getValue(key);
        if (cur == null || cur.getType() != 1) {
            return null;
        }
        return cur.getBoolValue();
    }

    public final Float getFloat(String key) {
        ConfigValue cur = this.entries.getValue(key);
        if (cur == null || cur.getType() != 4) {
            return null;
        }
        return cur.getFloatValue();
    }

    public final Integer getInteger(String key) {
        ConfigValue cur = this.entries.getValue(key);
        if (cur == null || cur.getType() != 2) {
            return null;
        }
        return cur.getIntValue();
    }

    /**
     * Keeps keys whose scope bits all lie inside mask, in sortedKeys order; -1 returns every key.
     * Example: mask 48 keeps scope 16 (16 & 48 = 16) and scope 32, but drops scope 4 (4 & 48 = 0).
     */
    public final Vector getKeysByMask(int mask) {
        Vector keys = new Vector();
        Enumeration e = this.entries.sortedKeys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            ConfigValue cv = this.entries.getValue(key);
            if (cv != null && (mask == -1 || (cv.getScope() & mask) == cv.getScope())) {
                keys.addElement(key);
            }
        }
        return keys;
    }

    public final Long getLong(String key) {
        ConfigValue cur = this.entries.getValue(key);
        if (cur == null || cur.getType() != 3) {
            return null;
        }
        return cur.getLongValue();
    }

    public final String getString(String key) {
        ConfigValue cur = this.entries.getValue(key);
        if (cur == null || cur.getType() != 5) {
            return null;
        }
        return cur.getStringValue();
    }

    /**
     * Never returns null: an absent key yields a fresh empty ConfigValue that is not added to the
     * table.
     */
    public final ConfigValue getEntry(String key) {
        ConfigValue cur = this.entries.getValue(key);
        if (cur != null) {
            return cur;
        }
        return new ConfigValue();
    }

    public final boolean putFloat(String key, float v) {
        return putFloatWithPriority(key, v, -1);
    }

    public final boolean putFloatWithPriority(String key, float v, int priority) {
        return putFloatForced(key, v, priority, false);
    }

    /**
     * Same steps as putStringForced for float entries (type 4).
     */
    public final boolean putFloatForced(String key, float v, int priority, boolean forced) {
        boolean persist;
        ConfigValue cur = this.entries.getValue(key);
        if (cur != null) {
            if (priority == -1) {
                priority = cur.getScope();
            }
            if (!forced && cur.getScope() > priority) {
                return false;
            }
            if (cur.getType() != 4) {
                throw new RuntimeException("FLOAT type mismatch: key: " + key + "registry type: " + cur.getType());
            }
            persist = cur.getFlag();
        } else {
            persist = false;
            if (priority == -1) {
                priority = 1;
            }
        }
        ConfigValue nv = new ConfigValue(v, priority);
        nv.setFlag(persist);
        boolean ov = this.entries.setValue(key, nv);
        if (nv.getFlag()) {
            if ((ov || !persist) && !LibraryLoader.getLibrary().getClock().put(key, nv)) {
                this.log.error(this, "unable to persist registry entry with key: " + key + " value: " + nv.toString());
            }
        } else if (persist && !LibraryLoader.getLibrary().getClock().remove(key)) {
            this.log.error(this, "unable to remove old persistent registry entry with key: " + key);
        }
        return ov;
    }

    public final Enumeration getKeys() {
        return this.entries.sortedKeys();
    }

    /**
     * Sets the flag on the live entry and writes it to the backing store, returning that write's
     * result; an already persistent entry returns true without writing, and an absent key returns
     * false.
     */
    public final boolean persist(String key) {
        ConfigValue cur = this.entries.getValue(key);
        if (cur == null) {
            return false;
        }
        if (cur.getFlag()) {
            return true;
        }
        cur.setFlag(true);
        return LibraryLoader.getLibrary().getClock().put(key, cur);
    }

    public final boolean isPersistent(String key) {
        ConfigValue value = this.entries.getValue(key);
        return value != null && value.getFlag();
    }

    /**
     * One line per entry as {[P]key=value} or {[V]key=value}, where [P] marks a persistent entry
     * and [V] a non-persistent one, all inside outer braces.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        Enumeration e = getKeys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            ConfigValue cur = this.entries.getValue(key);
            if (cur != null) {
                sb.append('{');
                sb.append(cur.getFlag() ? "[P]" : "[V]");
                sb.append(key);
                sb.append('=');
                sb.append(cur.toString());
                sb.append('}');
                sb.append('\n');
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public final boolean putInt(String key, int v) {
        return putIntWithPriority(key, v, -1);
    }

    public final boolean putIntWithPriority(String key, int v, int priority) {
        return putIntForced(key, v, priority, false);
    }

    /**
     * Same steps as putStringForced for int entries (type 2).
     */
    public final boolean putIntForced(String key, int v, int priority, boolean forced) {
        boolean persist;
        ConfigValue cur = this.entries.getValue(key);
        if (cur != null) {
            if (priority == -1) {
                priority = cur.getScope();
            }
            if (!forced && cur.getScope() > priority) {
                return false;
            }
            if (cur.getType() != 2) {
                throw new RuntimeException("INTEGER type mismatch: key: " + key + "registry type: " + cur.getType());
            }
            persist = cur.getFlag();
        } else {
            persist = false;
            if (priority == -1) {
                priority = 1;
            }
        }
        ConfigValue nv = new ConfigValue(v, priority);
        nv.setFlag(persist);
        boolean ov = this.entries.setValue(key, nv);
        if (nv.getFlag()) {
            if ((ov || !persist) && !LibraryLoader.getLibrary().getClock().put(key, nv)) {
                this.log.error(this, "unable to persist registry entry with key: " + key + " value: " + nv.toString());
            }
        } else if (persist && !LibraryLoader.getLibrary().getClock().remove(key)) {
            this.log.error(this, "unable to remove old persistent registry entry with key: " + key);
        }
        return ov;
    }

    public final boolean putLong(String key, long v) {
        return putLongWithPriority(key, v, -1);
    }

    public final boolean putLongWithPriority(String key, long v, int priority) {
        return putLongForced(key, v, priority, false);
    }

    /**
     * Same steps as putStringForced for long entries (type 3).
     */
    public final boolean putLongForced(String key, long v, int priority, boolean forced) {
        boolean persist;
        ConfigValue cur = this.entries.getValue(key);
        if (cur != null) {
            if (priority == -1) {
                priority = cur.getScope();
            }
            if (!forced && cur.getScope() > priority) {
                return false;
            }
            if (cur.getType() != 3) {
                throw new RuntimeException("LONG type mismatch: key: " + key + "registry type: " + cur.getType());
            }
            persist = cur.getFlag();
        } else {
            persist = false;
            if (priority == -1) {
                priority = 1;
            }
        }
        ConfigValue nv = new ConfigValue(v, priority);
        nv.setFlag(persist);
        boolean ov = this.entries.setValue(key, nv);
        if (nv.getFlag()) {
            if ((ov || !persist) && !LibraryLoader.getLibrary().getClock().put(key, nv)) {
                this.log.error(this, "unable to persist registry entry with key: " + key + " value: " + nv.toString());
            }
        } else if (persist && !LibraryLoader.getLibrary().getClock().remove(key)) {
            this.log.error(this, "unable to remove old persistent registry entry with key: " + key);
        }
        return ov;
    }
}
