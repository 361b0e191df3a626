package model;

/**
 * An element that values are supplied for.
 */
public interface Element {
}
