package acorn.core;

import app.messages.MotionState;
import app.registry.PersistedValue;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import diagnostics.DiagnosticRegistry;
import flux.FluxDefaults;

/**
 * Runs the engine task (TaskId.CE). While it runs and is not paused, a starting motion makes the
 * stored flux context MOVING and a stopping one STATIONARY, as reported to diagnostics.
 */
public class DefaultStateHandler implements StateHandler {
    private EngineTask task;
    private volatile boolean paused;

    public DefaultStateHandler(AcornManager manager) {
    }

    @Override
    public synchronized boolean isRunning() {
        return task != null;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public synchronized void start() {
        if (task == null) {
            task = new EngineTask();
            task.isOpen();
            task.activate();
        }
    }

    @Override
    public synchronized void stop() {
        if (task != null) {
            task.close(true);
            task = null;
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    private class EngineTask extends ManagedTask {
        private final PersistedValue fluxContext = new PersistedValue("fluxContext", FluxDefaults.CONTEXT);

        EngineTask() {
            super(TaskId.CE);
        }

        @Override
        protected void handleUnknownMessage(TaskId source, Message2 msg) {
            if (!(msg instanceof StateEvent)) {
                super.handleUnknownMessage(source, msg);
                return;
            }
            MotionState state = ((StateEvent) msg).getState();
            if (paused || (state != MotionState.STARTING && state != MotionState.STOPPING)) {
                return;
            }
            MotionState next = state == MotionState.STARTING ? MotionState.MOVING : MotionState.STATIONARY;
            fluxContext.set(next.getValue());
            DiagnosticRegistry.getInstance().setString("FluxState", next.getName());
            DiagnosticRegistry.getInstance().stop();
        }
    }
}
