/*
 * Declares template formatting with two values, a string lookup, and line reading that may throw
 * IOException.
 */
package app.store;

import java.io.IOException;

public interface Formatter {
    String format(String template, String value1, String value2);

    String lookup(String input);

    String readLine() throws IOException;
}
