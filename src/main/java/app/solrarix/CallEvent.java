/*
 * Carries one call-progress notification as a TopicMessage: its stage (dialling, ringing, answer
 * or hangup), the number, and emergency and incoming flags, plus a handled flag that every new
 * event starts with as false. copy() builds a field-by-field duplicate through the copy
 * constructor, so a copy keeps whatever handled value the source had at that moment.
 */
package app.solrarix;

import app.task.TopicMessage;

public class CallEvent extends TopicMessage {
    public enum CallEventType { DIALLING, RINGING, ANSWER, HANGUP}
    private CallEventType type;
    private String number;
    private boolean emergency;
    private boolean incoming;
    private boolean handled;

    public CallEvent(CallEventType type, String number, boolean emergency, boolean incoming) {
        this.type = type;
        this.number = number;
        this.emergency = emergency;
        this.incoming = incoming;
        this.handled = false;
    }
    @Override
    public TopicMessage copy() {
        return new CallEvent(this);
    }
    public String getNumber() {
        return number;
    }
    public boolean isHandled() {
        return handled;
    }
    public CallEventType getType() {
        return type;
    }
    public boolean isEmergency() {
        return emergency;
    }
    /**
     * Package-private, so only code in app.solrarix can mark an event handled; it returns this so
     * the call can be chained onto construction.
     */
    CallEvent setHandled(boolean handled) {
        this.handled = handled;
        return this;
    }
    public boolean isIncoming() {
        return incoming;
    }
    /**
     * Type-only form: number is left null rather than empty, and the emergency, incoming and
     * handled flags are all false.
     */
    public CallEvent(CallEventType type) {
        this.type = type;
        this.number = null;
        this.emergency = false;
        this.incoming = false;
        this.handled = false;
    }
    public CallEvent(CallEvent event) {
        this.type = event.type;
        this.number = event.number;
        this.emergency = event.emergency;
        this.incoming = event.incoming;
        this.handled = event.handled;
    }
}
