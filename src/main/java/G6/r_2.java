package G6;

import kotlin.Function;

/**
 * Callback contract taking four untyped arguments and returning an untyped result.
 */
public interface r_2 extends Function {
  Object f(Object a, Object b, Object c, Object d);
}
