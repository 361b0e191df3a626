/*
 * Payload-free fsm event; the label passed to Event is its only state.
 */
package app.solrarix;

import fsm.Event;

public class PermittedCallEvent extends Event{
    PermittedCallEvent(){
        super("PermitedCall");
    }
}
