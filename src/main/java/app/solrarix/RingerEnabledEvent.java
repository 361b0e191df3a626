/*
 * Carries a mutable enabled flag, false by default, that UiPolicy passes to setUserAlert.
 */
package app.solrarix;

import fsm.Event;

public class RingerEnabledEvent extends Event{
    boolean enabled = false;

    RingerEnabledEvent(){
        super("RingerEnabled");
    }
}
