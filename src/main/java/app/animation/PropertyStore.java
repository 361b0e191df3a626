package app.animation;

import utils.FloatValue;

import pair.ValuePair;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import collection.ObjectSet;

/**
 * Stores and tracks the values of properties over time.
 */
public class PropertyStore {
    public void addValue(String property, float value) {
        if (!enabled) {
            return;
        }
        FloatValue propValues = (FloatValue) values.get(property);
        if (propValues == null) {
            propValues = new FloatValue();
            values.put(property, propValues);
        }
        propValues.add(value);
        if (property.equals("__container")) {
            Iterator iterator = callbacks.iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.session.b_2.a(iterator.next());
                throw null;
            }
        }
    }
    private boolean enabled = false;
    private final Set callbacks = new ObjectSet();

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stores a map of property names to values over time.
     */
    private final Map values = new HashMap();

    // orders pairs by their float value, largest first
    private final Comparator comparator =
            new Comparator() {
                public int compare(ValuePair p1, ValuePair p2) {
                    float first = (Float) p1.b;
                    float second = (Float) p2.b;
                    if (second > first) {
                        return 1;
                    }
                    if (first > second) {
                        return -1;
                    }
                    return 0;
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compare((ValuePair) o1, (ValuePair) o2);
                }
            };

}
