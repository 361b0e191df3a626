/*
 * Supplies an OutputStream on demand through a single factory method.
 */
package app.store;

import java.io.OutputStream;

public interface OutputStreamProvider {
    OutputStream openOutputStream();
}
