/*
 * Abstract holder of a static onFix method that takes a GpsFix.
 */
package app.meltevan;

public abstract class FixUtils {
    public static void onFix(GpsFix fix) {
    }

}
