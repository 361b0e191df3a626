/*
 * Returns UiPolicy to managed, calling clearViolationTimer, from managed, regulating or violation.
 */
package app.solrarix;

import fsm.Event;

public class RegulateEvent extends Event{
    RegulateEvent(){
        super("Regulate");
    }
}
