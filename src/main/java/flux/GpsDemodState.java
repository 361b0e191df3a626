/*
 * GPS-demod phase. On entry it stores interval A, start count G, the flux-end sample count and
 * moving flag -1 on the sensor, then enters with getGpsDemodTimeout(). Defaults give 10000,
 * 300000, 1, -1 and 300000.
 */
package flux;

import statemachine.State;
import statemachine.StateEvent;

public class GpsDemodState extends FluxStateBase {
    public GpsDemodState(FluxSensor sensor) {
        super(sensor, FluxPhase.GPSDEMOD);
    }

    @Override
    public void enter(StateEvent event, Object data) {
        this.setFluxTimeout(this.owner.getEffectiveSettings().getFluxIntervalA());
        this.setFluxCount(this.owner.getEffectiveSettings().getStartCountG());
        this.setFluxLimit(this.owner.getEffectiveSettings().getFluxEndCount());
        this.setStartFlux(-1);
        super.enterWithTimeout(event, data, this.owner.getEffectiveSettings().getGpsDemodTimeout());
    }

    @Override
    public State handleEvent(StateEvent event, Object data) {
        return super.handleEvent(event, data);
    }
}
