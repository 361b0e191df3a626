package acorn.core;

import app.messages.MotionState;
import app.task.Message2;

/** A change of motion for the engine task, given by its MotionState code. */
public class StateEvent extends Message2 {
    private final MotionState state;

    public StateEvent(int code) {
        this.state = MotionState.fromCode(code);
    }

    MotionState getState() {
        return state;
    }
}
