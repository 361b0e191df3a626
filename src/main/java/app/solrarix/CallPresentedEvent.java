/*
 * fsm event labelled "CallPresented" carrying a final number and duration; the no-argument
 * constructor fills both with empty defaults.
 */
package app.solrarix;

import fsm.Event;

class CallPresentedEvent extends Event{
    final String number;
    final long duration;

    CallPresentedEvent(){
        super("CallPresented");
        this.number = "";
        this.duration = 0;
    }

    CallPresentedEvent(String number, long duration){
        super("CallPresented");
        this.number = number;
        this.duration = duration;
    }
}
