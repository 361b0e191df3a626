package app.entry;

/**
 * One entry of a refreshed list.
 */
public interface ListEntry {
}
