/*
 * In managed, calls resumeNotify(true) when a call is active or DND enabled.
 */
package app.solrarix;

import fsm.Event;

public class PausedEvent extends Event{
    PausedEvent(){
        super("Paused");
    }
}
