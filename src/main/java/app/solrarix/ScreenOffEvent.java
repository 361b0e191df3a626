/*
 * Managed calls stopAlert; regulating or violation return to managed, calling clearViolationTimer.
 */
package app.solrarix;

import fsm.Event;

public class ScreenOffEvent extends Event{
    ScreenOffEvent(){
        super("ScreenOff");
    }
}
