package future;

/**
 * Gives the value it holds.
 */
public interface ValueHolder {
    Object get();
}
