/*
 * Named events that drive the flux state machine. They cover classifier results (MOVING,
 * STATIONARY, DISTURBANCE, NO_GPS, REFLECTION), timer expiries for single states, and control
 * events such as FASTSTART and RELOAD_STATE. Each constant is one shared instance, and detectors
 * compare results against it with equals.
 */
package flux;

import statemachine.StateEvent;

public class FluxEvent extends StateEvent {
    public static final FluxEvent DEMOD_COMPLETE = new FluxEvent("DEMODCOMPLETE");
    public static final FluxEvent DISTURBANCE = new FluxEvent("DISTURBANCE");
    public static final FluxEvent END_DEMOD = new FluxEvent("ENDDEMOD");
    public static final FluxEvent FASTSTART = new FluxEvent("FASTSTART");
    public static final FluxEvent GPS_AVAILABLE = new FluxEvent("GPSAVAILABLE");
    public static final FluxEvent MOVING = new FluxEvent("MOVING");
    public static final FluxEvent NO_GPS = new FluxEvent("NOGPS");
    public static final FluxEvent START_DEMOD = new FluxEvent("STARTDEMOD");
    public static final FluxEvent STATIONARY = new FluxEvent("STATIONARY");
    public static final FluxEvent RELOAD_STATE = new FluxEvent("RELOAD_STATE");
    /**
     * Produced inside the conflict rules, but CombinedEventDetector turns it into DISTURBANCE
     * before returning.
     */
    public static final FluxEvent REFLECTION = new FluxEvent("REFLECTION");
    public static final FluxEvent NOFLUX_TIMER = new FluxEvent("NOFLUX_TIMER");
    public static final FluxEvent INFLUX_TIMER = new FluxEvent("INFLUX_TIMER");
    public static final FluxEvent SEEKING_TIMER = new FluxEvent("SEEKING_TIMER");
    public static final FluxEvent CHECKING_TIMER = new FluxEvent("CHECKING_TIMER");

    public FluxEvent(String name) {
        super(name);
    }
}
