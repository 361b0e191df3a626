/*
 * Timeout of UiPolicy's violation state; re-enters violation and calls checkLimitCall.
 */
package app.solrarix;

import fsm.Event;

public class RelockTimerEvent extends Event{
    RelockTimerEvent(){
        super("RelockTimer");
    }
}
