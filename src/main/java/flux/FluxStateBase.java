/*
 * Common base for the flux phases. It keeps the owning FluxSensor and a logger, and offers four
 * setters. Each phase's enter uses these setters to push its parameters to the owner before it
 * makes the base entry call.
 */
package flux;

import app.defect.AppLogger;
import app.defect.Subsystem;
import statemachine.State;
import statemachine.StateEvent;
import statemachine.StateId;

public abstract class FluxStateBase extends State {
    protected final AppLogger fluxStateLog;
    protected final FluxSensor owner;

    public FluxStateBase(FluxSensor owner, StateId stateId) {
        super(owner, stateId);
        this.fluxStateLog = new AppLogger(Subsystem.ALGORITHM);
        this.owner = owner;
    }

    @Override
    public void enter(StateEvent event, Object data) {
        super.enter(event, data);
    }

    /**
     * The count is stored through the owner's saveReadTimeout. setFluxLimit and setFluxTimeout
     * likewise map to saveSampleSize and saveSampleRate, and setStartFlux maps to saveMovingFlag.
     */
    void setFluxCount(int count) {
        this.owner.saveReadTimeout(count);
    }

    void setFluxLimit(int limit) {
        this.owner.saveSampleSize(limit);
    }

    void setFluxTimeout(long timeout) {
        this.owner.saveSampleRate(timeout);
    }

    void setStartFlux(int startFlux) {
        this.owner.saveMovingFlag(startFlux);
    }
}
