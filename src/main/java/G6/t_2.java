package G6;

import app.base.c_2;

/**
 * Callback contract taking six untyped arguments and returning an untyped result.
 */
public interface t_2 extends c_2 {

  Object g(Object a, Object b, Object c, Object d, Object e, Object f);
}
