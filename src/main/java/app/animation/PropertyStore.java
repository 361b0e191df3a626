/*
 * Collects values per property name into MeanCalculator instances while enabled, with addValue as
 * the only method that writes them. The package-private setEnabled switch is driven by
 * LottieComposition.setTrackingEnabled. The comparator orders Pair values by their float second
 * element.
 */
package app.animation;

import androidx.collection.ArraySet;
import androidx.core.util.Pair;

import com.airbnb.lottie.utils.MeanCalculator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Stores and tracks the values of properties over time.
 */
public class PropertyStore {
    public void addValue(String property, float value) {
        // While disabled, values are dropped rather than queued.
        if (!enabled) {
            return;
        }
        // The first value for a property creates its accumulator, and later values for the same
        // name go into that one.
        MeanCalculator propValues = (MeanCalculator) values.get(property);
        if (propValues == null) {
            propValues = new MeanCalculator();
            values.put(property, propValues);
        }
        propValues.add(value);
        if (property.equals("__container")) {
            Iterator iterator = callbacks.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                throw null;
            }
        }
    }
    private boolean enabled = false;
    private final Set callbacks = new ArraySet();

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
                // Returning 1 when the second value is larger places the larger pair first:
                // comparing pairs holding 3 and 5 gives 1, so 5 sorts ahead. With NaN both tests
                // fail and the pairs count as equal.
                public int compare(Pair p1, Pair p2) {
                    float first = (Float) p1.second;
                    float second = (Float) p2.second;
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
                    // Bridges the raw Comparator to the Pair version, so a non-Pair argument
                    // throws ClassCastException.
                    return compare((Pair) o1, (Pair) o2);
                }
            };

}
