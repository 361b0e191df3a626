/*
 * Package-private fsm event labelled "CallAborted", carrying nothing beyond its name.
 */
package app.solrarix;

import fsm.Event;

class CallAbortedEvent extends Event{
    CallAbortedEvent(){
        super("CallAborted");
    }
}
