package app.http;

/**
 * A named string value; this interface sets no null or uniqueness rule.
 */
public interface NameValue {

    /**
     * Returns the name.
     *
     * @return The name.
     */
    String getName();

    /**
     * Returns the value.
     *
     * @return The value.
     */
    String getValue();

}
