/*
 * Declares string comparisons: merging, ordering and preference are judged relative to a
 * Characteristic, while isSame compares the two strings alone.
 */
package app.store;

import ble.gatt.Characteristic;

public interface Matcher2 {
    boolean canMerge(String tag, String text, Characteristic characteristic);

    int compare(String first, String second, Characteristic characteristic);

    boolean isBetter(String a, String b, Characteristic characteristic);

    boolean isSame(String first, String second);
}
