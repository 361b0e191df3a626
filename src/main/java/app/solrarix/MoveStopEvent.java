/*
 * Self-transition in managed, regulating and violation that calls the host's disableEod.
 */
package app.solrarix;

import fsm.Event;

public class MoveStopEvent extends Event{
    MoveStopEvent(){
        super("MoveStop");
    }
}
