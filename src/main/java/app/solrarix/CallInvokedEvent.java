/*
 * fsm event labelled "CallInvoked" carrying a final number string, empty when none is given.
 */
package app.solrarix;

import fsm.Event;

class CallInvokedEvent extends Event{
    final String number;

    CallInvokedEvent(){
        super("CallInvoked");
        this.number = "";
    }

    CallInvokedEvent(String number){
        super("CallInvoked");
        this.number = number;
    }
}
