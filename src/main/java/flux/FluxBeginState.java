/*
 * Flux-begin phase. On entry it saves interval B, start count B, the seek sample count and moving
 * flag 1 to the sensor, then enters with getSeekTimeout(). With DefaultFluxSettings that is 10000,
 * -1, 3, 1 and a 60000 timeout.
 */
package flux;

import statemachine.State;
import statemachine.StateEvent;

public class FluxBeginState extends FluxStateBase {
    public FluxBeginState(FluxSensor sensor) {
        super(sensor, FluxPhase.FLUXBEGIN);
    }

    @Override
    public void enter(StateEvent event, Object data) {
        this.setFluxTimeout(this.owner.getEffectiveSettings().getFluxIntervalB());
        this.setFluxCount(this.owner.getEffectiveSettings().getStartCountB());
        this.setFluxLimit(this.owner.getEffectiveSettings().getSeekCount());
        this.setStartFlux(1);
        super.enterWithTimeout(event, data, this.owner.getEffectiveSettings().getSeekTimeout());
    }

    @Override
    public State handleEvent(StateEvent event, Object data) {
        return super.handleEvent(event, data);
    }
}
