/*
 * Marker type: a javax.inject Provider that adds no methods of its own.
 */
package inject.scoped;

import javax.inject.Provider;

public interface ScopedProvider extends Provider {}
