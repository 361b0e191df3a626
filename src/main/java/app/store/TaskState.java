/*
 * Reports a task's busy, done and ready flags.
 */
package app.store;

public interface TaskState {
    boolean isBusy();

    boolean isDone();

    boolean isReady();
}
