/*
 * Returns UiPolicy to unmanaged from managed, EOD, passenger, regulating or violation.
 */
package app.solrarix;

import fsm.Event;

public class DriveStopEvent extends Event{
    DriveStopEvent(){
        super("DriveStop");
    }
}
