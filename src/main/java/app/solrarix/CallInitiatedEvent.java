/*
 * fsm event labelled "CallInitiated" carrying a final number and duration; the no-argument
 * constructor fills both with empty defaults.
 */
package app.solrarix;

import fsm.Event;

class CallInitiatedEvent extends Event{
    final String number;
    final long duration;

    CallInitiatedEvent(){
        super("CallInitiated");
        this.number = "";
        this.duration = 0;
    }

    CallInitiatedEvent(String number, long duration){
        super("CallInitiated");
        this.number = number;
        this.duration = duration;
    }
}
