package app.task;

/**
 * A message between tasks. The dispatcher records the sending task, and the receiving task stamps
 * its incarnation, so that messages to an earlier incarnation are dropped.
 */
public abstract class Message2 {
    private volatile int incarnation;
    private TaskId sourceTask = TaskId.ANON;

    public int getIncarnation() {
        return this.incarnation;
    }

    public void setIncarnation(int incarnation) {
        this.incarnation = incarnation;
    }

    public TaskId getSourceTask() {
        return this.sourceTask;
    }

    void setSourceTask(TaskId sourceTask) {
        this.sourceTask = sourceTask;
    }
}
