package app.task;

/**
 * A named piece of work that the dispatcher runs on the target task's thread.
 */
public abstract class TaskEvent extends Message2 {
    private final String name;

    protected TaskEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public abstract void run();
}
