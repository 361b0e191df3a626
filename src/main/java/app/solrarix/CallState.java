/*
 * Holds the call's type, both numbers, the elapsed-time counter and the enabled, held, muted,
 * speaker and backgrounded flags; setCall and setBackgrounded each change more than one field at
 * once.
 */
package app.solrarix;

import app.registry.PersistedValue;

/**
 * Mutable data of the call FSM, written by SolraRix's actions and read by its guard.
 */
public class CallState {
    enum CallType { NOCALL, CALLIN, CALLOUT}
    /**
     * Elapsed time lives in a PersistedValue under the given key, starting from 0;
     * getElapsedSeconds reads it back as an int.
     */
    private PersistedValue timer;
    /**
     * number and remoteNumber start as null; only setCall with NOCALL resets them, and then to
     * empty strings.
     */
    private String number;
    private String remoteNumber;
    private CallType type;
    private boolean backgrounded;
    private boolean enabled;
    private boolean held;
    private boolean muted;
    private boolean speaker;

    CallState() {
        this.timer = new PersistedValue("CMLCWD",0);
        this.type = CallType.NOCALL;
        this.backgrounded = false;
        this.enabled = false;
        this.held = false;
        this.muted = false;
        this.speaker = false;
    }

    CallType getType() { return this.type; }

    int getElapsedSeconds() { return this.timer.getInt(); }

    String getNumber() {
        return this.number;
    }

    String getRemoteNumber() {
        return this.remoteNumber;
    }

    boolean isEnabled() { return this.enabled; }

    boolean isActive() { return this.type != CallType.NOCALL; }

    boolean isHeld() { return this.held; }

    boolean isMuted() { return this.muted; }

    boolean isSpeaker() { return this.speaker; }

    boolean isBackgrounded() { return this.backgrounded; }

    void setEnabled(boolean enabled) { this.enabled =  enabled; }

    /**
     * For NOCALL the remoteNumber argument is ignored and both numbers are cleared; otherwise only
     * remoteNumber is set and number keeps any earlier setNumber value. Example: setNumber("A")
     * then setCall(CALLOUT, "B") leaves number "A" and remoteNumber "B".
     */
    void setCall(CallType type, String remoteNumber) {
        this.type = type;
        if(this.type == CallType.NOCALL) {
            this.remoteNumber = "";
            this.number = "";
        } else
            this.remoteNumber = remoteNumber;
    }

    void setHeld(boolean held) { this.held =  held; }

    void setMuted(boolean muted) { this.muted =  muted; }

    void setNumber(String number) { this.number =  number; }

    /**
     * Both branches end with backgrounded equal to the argument, and speaker is then set to the
     * same value.
     */
    void setBackgrounded(boolean backgrounded) {
        if(backgrounded) {
            this.backgrounded = true;
        }
        else
            this.backgrounded =  false;
        this.speaker = backgrounded;
    }

    /**
     * Writes backgrounded only, leaving speaker as it was, unlike setBackgrounded.
     */
    void setWaiting(boolean isWaiting) { this.backgrounded = isWaiting; }

}
