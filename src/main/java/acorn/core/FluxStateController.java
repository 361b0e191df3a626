/*
 * Reports a moving or stationary state by posting an event to the CE task. If posting fails, it
 * falls back to writing the state itself into the persisted fluxContext value and the diagnostic
 * registry. The two constructors build the same dispatcher and persisted value and differ only in
 * the sender id that activateFlux posts with.
 */
package acorn.core;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.messages.MotionState;
import app.registry.PersistedValue;
import app.task.EventDispatcher;
import app.task.TaskId;
import diagnostics.DiagnosticRegistry;
import flux.FluxDefaults;

public class FluxStateController {

  public FluxStateController() {
    this.localState = TaskId.ANON;
    this.stateProvider = EventDispatcher.getInstance();
    this.fluxContext = new PersistedValue("fluxContext", FluxDefaults.CONTEXT);;
  }

  public FluxStateController(TaskId localState) {
    this.localState = localState;
    this.stateProvider = EventDispatcher.getInstance();
    this.fluxContext = new PersistedValue("fluxContext", FluxDefaults.CONTEXT);;
  }

  public void activateFlux() {
    // Posted with localState as the sender, which the no-argument constructor sets to TaskId.ANON.
    if (!stateProvider.postEvent(TaskId.CE, new StateEvent(4), localState)) {
      // The event was not posted: store the state directly
      fluxContext.set(MotionState.MOVING.getValue());
      DiagnosticRegistry.getInstance()
          .setString("FluxState", MotionState.MOVING.getName());
      DiagnosticRegistry.getInstance().stop();
    }
  }

  public void deactivateFlux() {
    // Always posted as TaskId.ANON, even when the constructor was given a different localState.
    if (!stateProvider.postEvent(TaskId.CE, new StateEvent(3), TaskId.ANON)) {
      // The event was not posted: store the state directly
      fluxContext.set(MotionState.STATIONARY.getValue());
      DiagnosticRegistry.getInstance()
          .setString("FluxState", MotionState.STATIONARY.getName());
      DiagnosticRegistry.getInstance().stop();
    }
  }

  private final AppLogger log = new AppLogger(Subsystem.CENG);
  private final TaskId localState;
  private final PersistedValue fluxContext;
  private final EventDispatcher stateProvider;

}
