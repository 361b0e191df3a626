package G6;

import kotlin.Function;

/**
 * Callback contract taking three untyped arguments and returning an untyped result.
 */
public interface q_2 extends Function {
  Object c(Object a, Object b, Object c);
}
