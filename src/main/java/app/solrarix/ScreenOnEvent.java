/*
 * In UiPolicy's managed state, a self-transition that calls the host's resetNotify.
 */
package app.solrarix;

import fsm.Event;

public class ScreenOnEvent extends Event{
    ScreenOnEvent(){
        super("ScreenOn");
    }
}
