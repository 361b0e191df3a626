package events;

/**
 * Listener told about data collection settings; DataCollectionConfig keeps the one it is given.
 */
public interface AnchorPackages {
}
