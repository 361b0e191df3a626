/*
 * Payload-free fsm event; the label passed to Event is its only state.
 */
package app.solrarix;

import fsm.Event;

public class EndPermittedCallEvent extends Event{
    EndPermittedCallEvent(){
        super("EndPermitedCall");
    }
}
