/*
 * Package-private fsm event labelled "CallCompleted", carrying nothing beyond its name.
 */
package app.solrarix;

import fsm.Event;

class CallCompletedEvent extends Event{
    CallCompletedEvent(){
        super("CallCompleted");
    }
}
