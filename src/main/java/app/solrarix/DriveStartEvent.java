/*
 * Leaves UiPolicy's unmanaged state for managed or regulating, calling startRegulation.
 */
package app.solrarix;

import fsm.Event;

public class DriveStartEvent extends Event{
    DriveStartEvent(){
        super("DriveStart");
    }
}
