/*
 * Timeout of UiPolicy's regulating state, moving to violation and calling checkViolation.
 */
package app.solrarix;

import fsm.Event;

public class UnlockingTimerEvent extends Event{
    UnlockingTimerEvent(){
        super("UnlockingTimer");
    }
}
