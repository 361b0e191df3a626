package app.task;

/**
 * A timer scheduled through TimerScheduler. When it fires it is handed to its owning task's
 * handleTimer on that task's thread, or, without an owner, onExpired runs on the timer thread.
 */
public abstract class TaskTimer extends Message2 {
    private final String name;
    private final TaskId owner;
    private volatile int id;
    private volatile long elapsed;
    private volatile boolean cancelled;

    protected TaskTimer(String name) {
        this(name, TaskId.ANON);
    }

    protected TaskTimer(String name, TaskId owner) {
        this.name = name;
        this.owner = owner;
    }

    public String getName() {
        return this.name;
    }

    public TaskId getTaskId() {
        return this.owner;
    }

    public TaskId getOwner() {
        return this.owner;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Set when the timer is scheduled, which also clears an earlier cancel.
     */
    public void setId(int id) {
        this.id = id;
        this.cancelled = false;
    }

    /**
     * How late the timer fired, in milliseconds.
     */
    public long getElapsed() {
        return this.elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Runs a timer without owning task; returns false when it is not handled.
     */
    public boolean onExpired() {
        return false;
    }
}
