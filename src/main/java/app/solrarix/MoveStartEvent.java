/*
 * Calls enableEod in managed, regulating and violation; leaves EOD by backlight.
 */
package app.solrarix;

import fsm.Event;

public class MoveStartEvent extends Event{
    MoveStartEvent(){
        super("MoveStart");
    }
}
