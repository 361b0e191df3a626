/*
 * Declares an enable flag and validation of a name and value string pair.
 */
package app.store;

public interface Validator {
    boolean isEnabled();
    boolean isValid(String name, String value);
}
