package app.task;

/**
 * A plain message, handled by the receiving task's handleUnknownMessage.
 */
public abstract class TaskMessage extends Message2 {
}
