/*
 * Flux-check phase. On entry it stores interval C, start count F and getSeekLimit() on the sensor,
 * makes no moving-flag call, and enters with getFluxBeginTimeout(). DefaultFluxSettings gives
 * 10000, 60000, 3 and 90000.
 */
package flux;

import statemachine.State;
import statemachine.StateEvent;

public class FluxCheckState extends FluxStateBase {
    public FluxCheckState(FluxSensor sensor) {
        super(sensor, FluxPhase.FLUXCHECK);
    }

    @Override
    public void enter(StateEvent event, Object data) {
        this.setFluxTimeout(this.owner.getEffectiveSettings().getFluxIntervalC());
        this.setFluxCount(this.owner.getEffectiveSettings().getStartCountF());
        this.setFluxLimit(this.owner.getEffectiveSettings().getSeekLimit());
        super.enterWithTimeout(event, data, this.owner.getEffectiveSettings().getFluxBeginTimeout());
    }

    @Override
    public State handleEvent(StateEvent event, Object data) {
        return super.handleEvent(event, data);
    }
}
