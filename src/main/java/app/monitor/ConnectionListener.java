/*
 * Callbacks for connection state changes and for each text line received.
 */
package app.monitor;

public interface ConnectionListener {
    public void onConnected();
    public void onDisconnected();
    public void onLine(String line);
    public void onStopped();
}
