/*
 * Payload-free fsm event that returns UiPolicy from approved to managed.
 */
package app.solrarix;

import fsm.Event;

public class ApprovedActionDoneEvent extends Event{
    ApprovedActionDoneEvent(){
        super("ApprovedActionDone");
    }
}
