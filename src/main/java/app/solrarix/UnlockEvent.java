/*
 * Moves UiPolicy from managed to regulating, only while the host's backlight is off.
 */
package app.solrarix;

import fsm.Event;

public class UnlockEvent extends Event{
    UnlockEvent(){
        super("Unlock");
    }
}
