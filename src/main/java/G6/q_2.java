package G6;

import app.base.c_2;

/**
 * Callback contract taking three untyped arguments and returning an untyped result.
 */
public interface q_2 extends c_2 {
  Object c(Object a, Object b, Object c);
}
