/*
 * Cannot be instantiated from outside; create builds a new, fixed KotlinVersion on each call, and
 * INSTANCE is the only object of the class.
 */
package app.base;

import kotlin.KotlinVersion;

final class ValuesFactory {
    public static final ValuesFactory INSTANCE = new ValuesFactory();

    private ValuesFactory() {
    }

    public final static KotlinVersion create() {
        return new KotlinVersion(2, 1, 0);
    }
}
