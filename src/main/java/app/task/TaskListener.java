package app.task;

/**
 * Told when a task with the id it listens to is registered with the dispatcher (opened), and when
 * it goes away.
 */
public interface TaskListener {
    void onStart(ManagedTask task);

    void onStop();
}
