/*
 * A managed task registered under TaskId.ACORN. It holds a persisted provisionedState value with
 * default 0, and it only logs a warning for messages it does not recognise.
 */
package acorn.core;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.registry.PersistedValue;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;

public class ProvisionStateMachine extends ManagedTask {
  AppLogger log = new AppLogger(Subsystem.ACORN);

  private PersistedValue provisionedState;

  public ProvisionStateMachine() {
    super(TaskId.ACORN);

    this.provisionedState = new PersistedValue("provisionedState", 0);
  }


  /** Process an unknown message type. This version logs a warning. */
  @Override
  protected void handleUnknownMessage(TaskId sender, Message2 msg) {
    // Logs the sender's name and the message's runtime class; nothing is thrown.
    log.warn(this, "handleMessage(): unexpected message from: " + sender.getName() + " message: " + msg.getClass().toString());
  }
}
