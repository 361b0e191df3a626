/*
 * Keeps configuration values keyed by URI, together with the listeners waiting on each key. A key
 * with a value lives in the active table, while a key that has listeners but no value waits in the
 * inactive table. setValue moves a waiting entry into the active table and notifies its listeners.
 * remove and deactivateAll move an entry back to the waiting table only when it still has
 * listeners. One optional sync hook is told about every value that is added, updated or removed,
 * and setSyncHook replays the current contents to it on registration.
 */
package app.registry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class provides storage for configuration values.
 */
public class ConfigStore {
    /**
     * Active entries: every key here has a value, so contains, getValue, size and sortedKeys see
     * only these.
     */
    private final Hashtable entries = new Hashtable(100);
    /**
     * Entries that have listeners but no value. They wait here until setValue supplies a value,
     * and are dropped once their last listener leaves.
     */
    private final Hashtable inactiveEntries = new Hashtable(100);
    /**
     * The single hook that mirrors changes; null means nothing is mirrored.
     */
    private SyncListener syncHook = null;

    /**
     * The listener's key is set first, so removeSubscriber can clear it whichever table ends up
     * holding the listener. An active entry gets the listener with true and a waiting entry gets
     * it with false; a waiting entry is created for a URI seen for the first time.
     */
    public void subscribe(String uri, RegistryListener ml) {
        ml.key = uri;
        RegistryEntry e = (RegistryEntry) this.entries.get(uri);
        
        if (e == null) {
            // Save on the inactive entries.
            e = (RegistryEntry) this.inactiveEntries.get(uri);
            if (e == null) {
                e = new RegistryEntry(uri);
                e.addListener(ml, false);
                this.inactiveEntries.put(uri, e);
            } else {
                e.addListener(ml, false);
            }
        } else {
            e.addListener(ml, true);
        }
    }

    /**
     * Registering a hook while another is set throws. Passing null clears the current hook, after
     * which a new hook may be registered.
     */
    void setSyncHook(SyncListener hook) {
        if (this.syncHook != null && hook != null) {
            throw new RuntimeException("Only one Sync hook can be registered system wide");
        }
        this.syncHook = hook;
        if (hook != null) {
            // Reports every existing value as added, so the hook starts out in step with the
            // store. A copy is walked, since the hook and other threads may add values meanwhile.
            for (Map.Entry ellin : (Set<Map.Entry>) ((Hashtable) this.entries.clone()).entrySet()) {
            	this.syncHook.onValueChanged((String) ellin.getKey(), ((RegistryEntry) ellin.getValue()).getValue());
            }
        }
    }

    /**
     * Each active value is reported to the hook as removed. Entries with listeners are kept, with
     * a null value, as waiting entries, and the rest are discarded when the table is cleared.
     */
    public void deactivateAll() {
        RegistryEntry e;
        Enumeration ea = this.entries.elements();
        while (ea.hasMoreElements()) {
            e = (RegistryEntry) ea.nextElement();
            if (this.syncHook != null) {
                this.syncHook.onValueRemoved((String) e.getKey());
            }
            // An entry without listeners is not moved, so nothing would ever reach it again.
            if (e.hasListeners()) {
                e.notifyUnchanged();
                e.setValue(null);
                this.inactiveEntries.put(e.getKey(), e);
            }
        }
        this.entries.clear();
    }

    public boolean contains(String uri) {
        return this.entries.containsKey(uri);
    }

    public final ConfigValue getValue(String uri) {
        RegistryEntry entry = (RegistryEntry) this.entries.get(uri);
        return entry != null ? entry.getValue() : null;
    }

    /**
     * Returns the active keys in ascending String.compareTo order, built as a copy so later
     * changes to the store do not affect it.
     */
    public Enumeration sortedKeys() {
        int l = size();
        Vector s = new Vector(l);
        Enumeration e = this.entries.keys();
        while (e.hasMoreElements()) {
            s.addElement((String) e.nextElement());
        }
        // Bubble sort with l passes over adjacent pairs. For example, keys b, a, c become a, b, c
        // after the first pass, and the remaining passes swap nothing.
        for (int i = 0; i < l; i++) {
            for (int j = 0; j < l - 1; j++) {
                if (((String) s.elementAt(j)).compareTo((String) s.elementAt(j + 1)) > 0) {
                    String tmp = (String) s.elementAt(j);
                    s.setElementAt((String) s.elementAt(j + 1), j);
                    s.setElementAt(tmp, j + 1);
                }
            }
        }
        return s.elements();
    }

    /**
     * Returns true when a new key was added, the value differed or only its scope changed. A
     * change to the flag alone is stored silently and returns false.
     */
    public final boolean setValue(String uri, ConfigValue value) {
        RegistryEntry entry;
        boolean changed = false;
        boolean scopeChanged = false;
        if (this.entries.containsKey(uri)) {
            entry = (RegistryEntry) this.entries.get(uri);
            // ConfigValue.equals ignores scope and flag, which is why these are checked separately
            // after an equal value.
            if (!entry.getValue().equals(value)) {
                entry.setValue(value);
                entry.notifyQuiet();
                changed = true;
            } else if (entry.getValue().getScope() != value.getScope()) {
                entry.setValue(value);
                entry.notifyAll(true);
                scopeChanged = true;
            } else if (entry.getValue().getFlag() != value.getFlag()) {
                entry.setValue(value);
            }
            // Runs for every update of an existing key, including one that changed nothing.
            entry.notifyPending();
            if ((changed || scopeChanged) && this.syncHook != null) {
                this.syncHook.onValueUpdated(uri, value, scopeChanged);
            }
        } else {
            // A waiting entry is moved into the active table before it is given the value, so
            // listeners notified here already see the key through contains and getValue.
            if (this.inactiveEntries.containsKey(uri)) {
                entry = (RegistryEntry) this.inactiveEntries.get(uri);
                this.inactiveEntries.remove(uri);
                this.entries.put(uri, entry);
                entry.setValue(value);
                entry.notifyChanged();
            } else {
                entry = new RegistryEntry(uri, value);
                this.entries.put(uri, entry);
            }
            if (this.syncHook != null) {
                this.syncHook.onValueChanged(uri, value);
            }
            changed = true;
        }
        if (changed || scopeChanged) {
            return true;
        }
        return false;
    }

    /**
     * Unlike deactivateAll, this leaves the entry's old value in place when the entry moves to the
     * waiting table.
     */
    public void remove(String uri) {
        RegistryEntry ee = (RegistryEntry) this.entries.remove(uri);
        if (ee != null) {
            if (this.syncHook != null) {
                this.syncHook.onValueRemoved(uri);
            }
            if (ee.hasListeners()) {
                ee.notifyUnchanged();
                this.inactiveEntries.put(ee.getKey(), ee);
            }
        }
    }

    public boolean unsubscribe(String uri, RegistryListener ml) {
        return removeSubscriber(uri, ml, true);
    }

    /**
     * When the URI is not active, the listener is removed from any waiting entry and true is
     * returned, whether or not the listener was found. The local flag is passed through to the
     * entry.
     */
    public boolean removeSubscriber(String uri, RegistryListener ml, boolean local) {
        RegistryEntry e = (RegistryEntry) this.entries.get(uri);
        if (e == null) {
            e = (RegistryEntry) this.inactiveEntries.get(uri);
            if (e != null) {
                e.removeListener(ml, local);
                if (!e.hasListeners()) {
                    this.inactiveEntries.remove(uri);
                }
            }
            // The key is cleared on both paths, so the listener no longer refers to this URI.
            ml.key = null;
            return true;
        }
        boolean z = e.removeListener(ml, local);
        ml.key = null;
        return z;
    }

    public int size() {
        return this.entries.size();
    }

    /**
     * Keys appear in sorted order with each value's tagged form; for example, a string value x and
     * an int value 3 under keys a and b give {a=[SL]x, b=[IL]3}.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append('{');
        Enumeration e = sortedKeys();
        String sep = "";
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            buf.append(sep);
            buf.append(key);
            buf.append('=');
            ConfigValue cv = getValue(key);
            buf.append(cv != null ? cv.toString() : "null");
            sep = ", ";
        }
        buf.append('}');
        return buf.toString();
    }
}
