package sensor;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.task.TaskId;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Used to priortize the sensor read operations.
 */
class ScheduleQueue {

    /**
     * Logger
     */
    private AppLogger log = new AppLogger(Subsystem.SENSOR);

    /**
     * TaskId of the thread that owns this queue
     */
    private final TaskId owner;

    /**
     * Minimum delay between samples or when sampling fails in miliiseconds.
     */
    private int retryDelay = 0;

    /**
     * Scheduled samples waiting to be taken.
     */
    private final Vector schedules;

    /**
     * Creates a new schedule queue
     */
    ScheduleQueue(TaskId owner) {
        this.owner = owner;
        retryDelay = 0;
        // Initial capacity 10, growing by 10. Order is insertion order, and reschedule moves a
        // schedule to the end.
        schedules = new Vector(10, 10);
    }

    /**
     * Adds a new schedule to this priority queue.  Returns <code>true</code> of
     * the schedule was added, <code>false</code> otherwise.
     */
    synchronized boolean addSchedule(Schedule s, boolean open) {
        // Schedule does not override equals, so this is an identity check. A schedule already
        // queued is not restarted.
        if (schedules.contains(s)) {
            return false;
        }

        // Order matters. reset clears old state, and start needs the queue set because its timer
        // tasks read the queue owner.
        s.reset();
        s.setQueue(this);
        schedules.addElement(s);
        s.start(retryDelay, open);
        return true;
    }

    /**
     * Cancels all schedules and removes them from the queue
     */
    synchronized void cancelAll() {
        // cancel sends a close for each schedule with an open outstanding, before the list is
        // cleared.
        for (Enumeration i = schedules.elements(); i.hasMoreElements();) {
            ((Schedule) i.nextElement()).cancel();
        }
        schedules.removeAllElements();
    }

    public TaskId getOwner() {
        return owner;
    }

    /**
     * Removes and cancelled <code>s</code>. See <code>removeSchedule</code>
     */
    synchronized boolean removeAndCancel(Schedule s) {
        return removeSchedule(s, true);
    }

    /**
     * Removes a schedule <code>s</code>.  If <code>s2</code> is
     * <code>true</code> then this method will cancel the schedule.
     */
    synchronized boolean removeSchedule(Schedule s, boolean s2) {
        if (schedules.contains(s)) {
            // false is used by Schedule itself after it has already cancelled.
            if (s2) {
                s.cancel();
            }
            return schedules.removeElement(s);
        }
        return false;
    }

    /**
     * Reschedules <code>s</code> by scheduling it last.
     */
    synchronized boolean reschedule(Schedule s) {
        // Only a queued schedule is re-added. It gets a new open rather than assuming the device
        // is open.
        if (removeAndCancel(s)) {
            return addSchedule(s, false);
        }
        return false;
    }

    /**
     * Sets the delay passed to schedules when they are added to this queue.
     *
     * @param delay delta time in miliiseconds
     */
    void setRetryDelay(int delay) {
        this.retryDelay = delay;
    }
}
