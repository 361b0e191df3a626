/*
 * Callback with a single no-argument hook that is invoked on a change.
 */
package app.store;

public interface ChangeListener {
    void onChanged();
}
