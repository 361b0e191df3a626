/*
 * Combines ChangeListener and TimeoutListener into one type without adding members.
 */
package app.store;

public interface StreamSink extends ChangeListener, TimeoutListener {
}
