/*
 * Phase identifiers for the flux state machine, each a named StateId. Each flux state passes one
 * of them to FluxStateBase; for example, FluxCheckState uses FLUXCHECK.
 */
package flux;

import statemachine.StateId;

public class FluxPhase extends StateId {
    public static final FluxPhase START = new FluxPhase("START");
    public static final FluxPhase UNKNOWN = new FluxPhase("UNKNOWN");
    public static final FluxPhase SEEKING = new FluxPhase("SEEKING");
    public static final FluxPhase GPSDEMOD = new FluxPhase("GPSDEMOD");
    public static final FluxPhase INFLUX = new FluxPhase("INFLUX");
    public static final FluxPhase NOFLUX = new FluxPhase("NOFLUX");
    public static final FluxPhase FLUXBEGIN = new FluxPhase("FLUXBEGIN");
    public static final FluxPhase FLUXEND = new FluxPhase("FLUXEND");
    public static final FluxPhase FLUXCHECK = new FluxPhase("FLUXCHECK");

    /**
     * Public, so identifiers beyond the shared constants can be built.
     */
    public FluxPhase(String name) {
        super(name);
    }
}
