package inject.scoped;

import s6.Provider;

/**
 * Marker type that adds no members to Provider.
 */
public interface ScopedProvider extends Provider {}
