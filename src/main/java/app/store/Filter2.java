/*
 * Declares string checks for allowed, blocked and pairwise-matching values.
 */
package app.store;

public interface Filter2 {
    boolean isAllowed(String str);

    boolean isBlocked(String str);

    boolean matches(String str, String str2);
}
