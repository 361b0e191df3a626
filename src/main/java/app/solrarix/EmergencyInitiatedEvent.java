/*
 * Takes UiPolicy from managed to unmanaged, calling the host's onEmergency.
 */
package app.solrarix;

import fsm.Event;

public class EmergencyInitiatedEvent extends Event{
    EmergencyInitiatedEvent(){
        super("EmergencyInitiated");
    }
}
