/*
 * Flux-end phase. On entry it stores interval D, start count D, the influx sample count and moving
 * flag 0 on the sensor, then enters with getFluxEndTimeout(). DefaultFluxSettings gives 10000, -1,
 * 3, 0 and 300000.
 */
package flux;

import statemachine.State;
import statemachine.StateEvent;

public class FluxEndState extends FluxStateBase {
    public FluxEndState(FluxSensor sensor) {
        super(sensor, FluxPhase.FLUXEND);
    }

    @Override
    public void enter(StateEvent event, Object data) {
        this.setFluxTimeout(this.owner.getEffectiveSettings().getFluxIntervalD());
        this.setFluxCount(this.owner.getEffectiveSettings().getStartCountD());
        this.setFluxLimit(this.owner.getEffectiveSettings().getInfluxCount());
        this.setStartFlux(0);
        super.enterWithTimeout(event, data, this.owner.getEffectiveSettings().getFluxEndTimeout());
    }

    @Override
    public State handleEvent(StateEvent event, Object data) {
        return super.handleEvent(event, data);
    }
}
