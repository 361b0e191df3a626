/*
 * Callback for a changed configuration value, passed as an int and a long.
 */
package flux;

public interface ConfigListener {
    void onValueChanged(int i, long j);
}
