package app.task;

/**
 * A named event whose work, execute, runs on the target task's thread when the dispatcher delivers
 * it.
 */
public abstract class Task extends TaskEvent {
    private TaskId type;

    protected Task(String name) {
        super(name);
    }

    /** The kind of task, e.g. TaskId.SYSEVT for system events. */
    protected void setType(TaskId type) {
        this.type = type;
    }

    @Override
    public void run() {
        execute(type);
    }

    /** Does the work; payload is the kind of task set with setType, if any. */
    public abstract void execute(Object payload);
}
