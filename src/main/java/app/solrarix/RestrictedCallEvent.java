/*
 * Sends UiPolicy from managed or regulating into violation, calling the host's onCallEnded.
 */
package app.solrarix;

import fsm.Event;

public class RestrictedCallEvent extends Event{
    RestrictedCallEvent(){
        super("RestrictedCall");
    }
}
