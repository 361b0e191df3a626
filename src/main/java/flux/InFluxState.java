/*
 * In-flux phase. On entry it stores interval E, start count C, the GPS sample count and moving
 * flag 1, then calls the plain enter, so this phase passes no timeout. Defaults give 40000, -1 and
 * 3.
 */
package flux;

import statemachine.State;
import statemachine.StateEvent;

public class InFluxState extends FluxStateBase {
    public InFluxState(FluxSensor sensor) {
        super(sensor, FluxPhase.INFLUX);
    }

    @Override
    public void enter(StateEvent event, Object data) {
        this.setFluxTimeout(this.owner.getEffectiveSettings().getFluxIntervalE());
        this.setFluxCount(this.owner.getEffectiveSettings().getStartCountC());
        this.setFluxLimit(this.owner.getEffectiveSettings().getGpsCount());
        this.setStartFlux(1);
        super.enter(event, data);
    }

    @Override
    public State handleEvent(StateEvent event, Object data) {
        return super.handleEvent(event, data);
    }
}
