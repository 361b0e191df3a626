/*
 * Provides static helpers that pick the minimum or maximum of two values, clamp a value into a
 * range, and build descending or end-exclusive Kotlin integer ranges.
 */
package util.range;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

abstract class RangesKt extends RangesBase {

    public static int minInt(int first, int second) {
        // When the values are equal, first is returned, and the same holds for the other three
        // comparisons.
        return first > second ? second : first;
    }

    public static long maxLong(long first, long second) {
        return first >= second ? first : second;
    }

    public static long minLong(long first, long second) {
        return first <= second ? first : second;
    }

    public static int maxInt(int first, int second) {
        return first >= second ? first : second;
    }

    /**
     * Throws IllegalArgumentException when minimum exceeds maximum, before looking at value.
     * Otherwise, coerceInInt(15, 0, 10) gives 10 and coerceInInt(-3, 0, 10) gives 0.
     */
    public static int coerceInInt(int value, int minimum, int maximum) {
        if (minimum > maximum) {
            StringBuilder message = new StringBuilder();
            message.append("Cannot coerce value to an empty range: maximum ");
            message.append(maximum);
            message.append(" is less than minimum ");
            message.append(minimum);
            message.append('.');
            throw new IllegalArgumentException(message.toString());
        } else if (value < minimum) {
            return minimum;
        } else {
            return value > maximum ? maximum : value;
        }
    }

    public static long coerceInLong(long value, long minimum, long maximum) {
        if (minimum > maximum) {
            StringBuilder message = new StringBuilder();
            message.append("Cannot coerce value to an empty range: maximum ");
            message.append(maximum);
            message.append(" is less than minimum ");
            message.append(minimum);
            message.append('.');
            throw new IllegalArgumentException(message.toString());
        } else if (value < minimum) {
            return minimum;
        } else {
            return value > maximum ? maximum : value;
        }
    }

    public static IntProgression downTo(int from, int to) {
        // A step of -1 counts down and includes both ends, so downTo(5, 2) gives 5, 4, 3, 2. When
        // from is below to, the result is empty.
        return IntProgression.Companion.fromClosedRange(from, to, -1);
    }

    public static IntRange until(int from, int to) {
        // The upper end is excluded, so until(3, 6) covers 3 to 5. For to equal to
        // Integer.MIN_VALUE, to - 1 would overflow, so the empty range is returned instead.
        return to <= Integer.MIN_VALUE ? IntRange.Companion.getEMPTY() : new IntRange(from, to - 1);
    }
}
