package util;

/**
 * Argument checks that fail with a message naming what was missing.
 */
public abstract class Checks {
    /** Returns obj, or throws NullPointerException with the message when it is null. */
    public static <T> T notNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
