/*
 * setDebug has an empty body, so calling it changes no state.
 */
package app.util;

public abstract class Flags {
    public static void setDebug(boolean debug) {
    }
}
