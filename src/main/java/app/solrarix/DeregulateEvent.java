/*
 * Moves UiPolicy from managed to regulating, calling the host's scheduleViolationCheck.
 */
package app.solrarix;

import fsm.Event;

public class DeregulateEvent extends Event{
    DeregulateEvent(){
        super("Deregulate");
    }
}
