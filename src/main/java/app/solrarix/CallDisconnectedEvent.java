/*
 * fsm event labelled "CallDisconnected" holding a final disconnect delay; the no-argument
 * constructor sets it to zero.
 */
package app.solrarix;

import fsm.Event;

class CallDisconnectedEvent extends Event{
    final long disconnectDelay;

    CallDisconnectedEvent(){
        super("CallDisconnected");
        disconnectDelay = 0;
    }

    CallDisconnectedEvent(long disconnectDelay){
        super("CallDisconnected");
        this.disconnectDelay = disconnectDelay;
    }
}
