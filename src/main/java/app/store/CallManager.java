/*
 * Declares the operations on a phone call: answering, dialing and closing it, reading its integer
 * state, number, local and remote addresses and a display name for a number. CallState lists the
 * call stages from NONE through RESUME.
 */
package app.store;

public interface CallManager {
    void answer();

    void close();

    String dial(String str);

    int getCallState();

    String getDisplayName(String number);

    String getLocalAddress();

    String getRemoteAddress();

    String getNumber();

    enum CallState {
        NONE,
        DIAL,
        RING,
        CONNECT,
        DISCONNECT,
        HOLD,
        RESUME
    }
}
