/*
 * Unknown phase. On entry it stores getNoFluxCountB() as the interval, start count E3 and the
 * start sample count, sets moving flag -1, then enters with getInfluxTimeout(). Defaults give
 * 180000, 10000, 1, -1 and 3600000.
 */
package flux;

import statemachine.State;
import statemachine.StateEvent;

public class UnknownState extends FluxStateBase {
    public UnknownState(FluxSensor sensor) {
        super(sensor, FluxPhase.UNKNOWN);
    }

    @Override
    public void enter(StateEvent event, Object data) {
        this.setFluxTimeout(this.owner.getEffectiveSettings().getNoFluxCountB());
        this.setFluxCount(this.owner.getEffectiveSettings().getStartCountE3());
        this.setFluxLimit(this.owner.getEffectiveSettings().getStartCount());
        this.setStartFlux(-1);
        super.enterWithTimeout(event, data, this.owner.getEffectiveSettings().getInfluxTimeout());
    }

    @Override
    public State handleEvent(StateEvent event, Object data) {
        return super.handleEvent(event, data);
    }
}
