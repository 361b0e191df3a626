/*
 * A CallSink for tests that appends a fixed label to the calls list for each callback, in call
 * order, so tests can count how often the policy made each request. Tests count these label
 * strings, so changing one changes what every count() call matches.
 */
package app.solrarix;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what the policy asks of its display side, by the names the policy uses.
 */
class RecordingSink implements CallSink {
    final List<String> calls = new ArrayList<>();

    /**
     * Counts exact matches only. Labels that carry an argument, such as launch plus a package,
     * must be queried with that argument.
     */
    int count(String call) {
        int n = 0;
        for (String c : calls) {
            if (c.equals(call)) {
                n++;
            }
        }
        return n;
    }

    public void onContactEvent(String number, String message, boolean location) { calls.add("reply " + number); }
    public void onIncomingEvent(String permission, String state, boolean has) { calls.add("permission"); }
    public void onCallInfo(CallInfo info) { calls.add("curtain"); }
    public void onValueReceived(String delay, int value) { calls.add("notify"); }
    public void onStatusChanged(boolean flag) { calls.add("screenOn"); }
    public void onConnectionChanged(boolean hide) { calls.add("endCall"); }
    public void onAvailabilityChanged(boolean on) { calls.add("backlight"); }
    public void onVisibilityChanged(boolean visible) { calls.add("eod " + visible); }
    public void onCleared() { calls.add("clearSession"); }
    public void onRefreshed() { calls.add("refresh"); }
    public void onSlotChanged(int slot, boolean flag) { calls.add("volume"); }
    public void onEnabledChanged(boolean enabled) { calls.add("userAlert " + enabled); }
    public void onActiveChanged(boolean active) { calls.add("callActive " + active); }
    public void onDismissed() { calls.add("lift"); }
    public void onIdentifierReceived(String pkg) { calls.add("launch " + pkg); }
    public void onTextReceived(String number) { calls.add("dial " + number); }
    public void onCallEnded() { calls.add("hangup"); }
    /**
     * Like onPolicyApplied, this leaves no entry, so tests cannot observe the call.
     */
    public void onSensorsStarted() { }
    public void onExpired() { calls.add("locked"); }
    public void onOpened() { calls.add("unlocked"); }
    public void onStarted() { calls.add("screenOff"); }
    public void onStopped() { calls.add("stopAlert"); }
    /**
     * Logs each query but always answers false; the availability and readiness answers below are
     * fixed at false and true.
     */
    public boolean shouldIntercept(boolean flag, int value) { calls.add("intercept"); return false; }
    public boolean isAvailable() { return false; }
    public boolean isReady() { return true; }
    public void onCallDetails(CallDetails details) { calls.add("headset"); }
    public void onPolicyApplied(PolicyBase policy) { }
}
