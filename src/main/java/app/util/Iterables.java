package app.util;

import java.util.Arrays;
import java.util.Collections;

public abstract class Iterables {
    public static Iterable orEmpty(Iterable iterable) {
        return iterable == null ? Collections.EMPTY_LIST : iterable;
    }

    public static Iterable asIterable(Object[] objArr) {
        return objArr == null ? Collections.EMPTY_LIST : Arrays.asList(objArr);
    }
}
