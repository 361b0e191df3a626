/*
 * Runnable base that carries a task's submission time and blocking flag; the no-argument
 * constructor uses 0 and false.
 */
package scheduling;

public abstract class ScheduledTask implements Runnable {
    public long submissionTime;
    public boolean blocking;
    public ScheduledTask(long submissionTime, boolean blocking) {
        this.submissionTime = submissionTime;
        this.blocking = blocking;
    }
    public ScheduledTask() {
        this(0, false);
    }
}
