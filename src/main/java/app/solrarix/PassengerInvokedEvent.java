/*
 * Moves UiPolicy from managed to passenger, calling the host's onPassenger.
 */
package app.solrarix;

import fsm.Event;

public class PassengerInvokedEvent extends Event{
    PassengerInvokedEvent(){
        super("PassengerInvoked");
    }
}
