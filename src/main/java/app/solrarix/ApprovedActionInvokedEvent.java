/*
 * Payload-free fsm event that moves UiPolicy from managed into approved.
 */
package app.solrarix;

import fsm.Event;

public class ApprovedActionInvokedEvent extends Event{
    ApprovedActionInvokedEvent(){
        super("ApprovedActionInvoked");
    }
}
