/*
 * Payload-free fsm event labelled "Violation"; it carries no data of its own.
 */
package app.solrarix;

import fsm.Event;

public class ViolationEvent extends Event{
    ViolationEvent(){
        super("Violation");
    }
}
