package G6;

import app.base.c_2;

/**
 * Callback contract taking four untyped arguments and returning an untyped result.
 */
public interface r_2 extends c_2 {
  Object f(Object a, Object b, Object c, Object d);
}
