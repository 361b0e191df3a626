package G6;

import kotlin.Function;

/**
 * Callback contract taking six untyped arguments and returning an untyped result.
 */
public interface t_2 extends Function {

  Object g(Object a, Object b, Object c, Object d, Object e, Object f);
}
