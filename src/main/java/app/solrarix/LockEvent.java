/*
 * In UiPolicy's regulating state, returns to managed and calls clearViolationTimer.
 */
package app.solrarix;

import fsm.Event;

public class LockEvent extends Event{
    LockEvent(){
        super("Lock");
    }
}
