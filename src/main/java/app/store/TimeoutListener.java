/*
 * Receives a timeout value given in milliseconds.
 */
package app.store;

public interface TimeoutListener {
    void setTimeoutMillis(long timeoutMillis);
}
