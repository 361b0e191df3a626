/*
 * Callback that receives two strings together with a CallManager.CallState value.
 */
package app.store;

public interface EventNotifier {
    void notify(String str, CallManager.CallState callState, String str2);
}
