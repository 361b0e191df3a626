/*
 * Seeking phase, visible only in its package. On entry it stores interval F, start count E2 and
 * the flux-begin sample count, makes no moving-flag call, and enters with getNoFluxTimeout().
 * Defaults give 10000, 60000, 3 and 120000.
 */
package flux;

import statemachine.State;
import statemachine.StateEvent;

class SeekingState extends FluxStateBase {
    SeekingState(FluxSensor sensor) {
        super(sensor, FluxPhase.SEEKING);
    }

    @Override
    public void enter(StateEvent event, Object data) {
        this.setFluxTimeout(this.owner.getEffectiveSettings().getFluxIntervalF());
        this.setFluxCount(this.owner.getEffectiveSettings().getStartCountE2());
        this.setFluxLimit(this.owner.getEffectiveSettings().getFluxBeginCount());
        super.enterWithTimeout(event, data, this.owner.getEffectiveSettings().getNoFluxTimeout());
    }

    @Override
    public State handleEvent(StateEvent event, Object data) {
        return super.handleEvent(event, data);
    }
}
