/*
 * Moves UiPolicy from managed to EOD only while the host reports EOD enabled.
 */
package app.solrarix;

import fsm.Event;

public class EodInvokedEvent extends Event{
    EodInvokedEvent(){
        super("EodInvoked");
    }
}
