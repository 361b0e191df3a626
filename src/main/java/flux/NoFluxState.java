/*
 * No-flux phase. On entry it stores interval G, start count A, the no-flux sample count and moving
 * flag 0, then calls the plain enter with no timeout. Defaults give 90000, -1 and 3.
 */
package flux;

import statemachine.State;
import statemachine.StateEvent;

public class NoFluxState extends FluxStateBase {
    public NoFluxState(FluxSensor sensor) {
        super(sensor, FluxPhase.NOFLUX);
    }

    @Override
    public void enter(StateEvent event, Object data) {
        this.setFluxTimeout(this.owner.getEffectiveSettings().getFluxIntervalG());
        this.setFluxCount(this.owner.getEffectiveSettings().getStartCountA());
        this.setFluxLimit(this.owner.getEffectiveSettings().getNoFluxCount());
        this.setStartFlux(0);
        super.enter(event, data);
    }

    @Override
    public State handleEvent(StateEvent event, Object data) {
        return super.handleEvent(event, data);
    }
}
