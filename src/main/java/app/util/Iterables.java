/*
 * Null-to-empty adapters that let callers loop with for-each without null checks: null gives the
 * shared immutable empty list, and a non-null array gives a fixed-size list backed by that array.
 */
package app.util;

import java.util.Arrays;
import java.util.Collections;

public abstract class Iterables {
    public static <T> Iterable<T> orEmpty(Iterable<T> iterable) {
        return iterable == null ? Collections.EMPTY_LIST : iterable;
    }

    public static <T> Iterable<T> asIterable(T[] objArr) {
        return objArr == null ? Collections.EMPTY_LIST : Arrays.asList(objArr);
    }
}
