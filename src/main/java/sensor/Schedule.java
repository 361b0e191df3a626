package sensor;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.task.EventDispatcher;
import app.task.TaskId;
import app.task.TaskTimer;
import app.timer.Clock;
import app.timer.TimerScheduler;

/**
 * Used to schedule sensor reads.
 *
 * <p>A Schedule object can be used to take single or multiple samples,
 * optionally repeating.  It is driven by the schedule queue it was added to,
 * which sends open, read and close messages to the queue's owner.
 */
public class Schedule {

    private final AppLogger log = new AppLogger(Subsystem.GPS);

    /**
     * Queue delay passed to <code>start</code>.
     */
    private long firstDelay;

    /**
     * Retry delay
     */
    private int retryDelay = 3000;

    /**
     * Initial delay before sampling starts.
     */
    private final long startDelay;

    /**
     * Number of read messages sent in the current set, also used as the close message offset.
     * Cleared by reset.
     */
    private int samplesTaken = 0;
    private final int sampleSize;

    private final int period;

    private final boolean repeating;

    /**
     * Sent with each read as its interval, in ms.
     */
    private int repeatInterval = 1000;

    private final String name;
    private final TaskId handler;
    private final SampleListener listener;

    /**
     * Monotonic time of the first read. start overwrites the constructor's estimate.
     */
    private long nextSampleTime;

    /**
     * Schedule open task
     */
    private ScheduleOpenTask openTask = null;

    /**
     * Schedule read task
     */
    private ScheduleReadTask readTask = null;

    /**
     * Makes start a no-op until reset.
     */
    private boolean started = false;

    private ScheduleQueue queue = null;

    /**
     * Schedule serial number
     */
    private final int serial;

    /**
     * Schedule serial number counter
     */
    private static int idCounter = 0;

    /**
     * <code>true</code> after an open message was sent and before the
     * matching close message
     */
    private volatile boolean pending = false;

    /**
     * These static accessors let the inner timer tasks reach this schedule's private state.
     */
    static ScheduleQueue queueOf(Schedule schedule) {
        return schedule.queue;
    }

    static boolean openTimedOut(Schedule schedule) {
        return schedule.onOpenTimeout();
    }

    static boolean readTimedOut(Schedule schedule) {
        return schedule.onReadTimeout();
    }

    /**
     * Each task's back-reference is cleared before the task is removed, so a timer already firing
     * finds null and does nothing. A close is sent only while an open is outstanding, which keeps
     * opens and closes paired in SensorThread's open count.
     */
    private void cancelTasks() {
        if (openTask != null) {
            openTask.clear();
            TimerScheduler.getInstance().remove(openTask);
            openTask = null;
        }

        if (readTask != null) {
            readTask.clear();
            TimerScheduler.getInstance().remove(readTask);
            readTask = null;
        }

        if (pending) {
            pending = false;
            DeviceMessage msg = new DeviceMessage(this, samplesTaken,
                    Clock.getMonotonicTime(),
                    getSerial());

            EventDispatcher.getInstance().dispatch(getQueue().getOwner(), msg,
                    getHandler());
        }
    }

    private int getRetryDelay() {
        return retryDelay;
    }

    private int getRepeatInterval() {
        return repeatInterval;
    }

    private long getBaseTime() {
        return started ? nextSampleTime : 0;
    }

    private ScheduleQueue getQueue() {
        return queue;
    }

    private int getPeriod() {
        return period;
    }

    /**
     * A null openTask means the open was already sent or the schedule was cancelled.
     */
    private synchronized boolean onOpenTimeout() {
        if (openTask == null) {
            return true;
        }

        scheduleOpen();
        return true;
    }

    /**
     * Sends the next read. After the last read, a repeating schedule goes to the back of the
     * queue, which closes it and starts a fresh open and read cycle. A non-repeating one is closed
     * and removed. Earlier samples re-arm the read timer after retryDelay.
     */
    private synchronized boolean onReadTimeout() {
        if (readTask == null) {
            return true;
        }

        boolean lastSample = scheduleNextSample();
        if (lastSample) {
            if (isRepeating()) {
                getQueue().reschedule(this);
            } else {
                cancelTasks();
                getQueue().removeSchedule(this, false);
            }
        } else {
            TimerScheduler.getInstance().schedule(readTask, retryDelay);
        }
        return true;
    }

    private boolean isRepeating() {
        return repeating;
    }

    /**
     * Synchronized because the counter is shared by all schedules. The first serial is 1.
     */
    private synchronized static int nextCounter() {
        idCounter++;
        return idCounter;
    }

    public synchronized void cancel() {
        cancelTasks();
    }

    public String getName() {
        return name;
    }

    public final int getSampleSize() {
        return sampleSize;
    }

    /**
     * Estimate is sampleSize reads spaced retryDelay apart, plus one period each. Example:
     * nextSampleTime 10000, retryDelay 3000, sampleSize 3 and period 500 give 10000 + 6000 + 1500
     * = 17500. Returns zero before start.
     */
    public long getEstimatedEndTime() {
        if (started) {
            return nextSampleTime + (retryDelay * (sampleSize - 1)) + (period * sampleSize);
        } else {
            return 0;
        }
    }

    /**
     * Returns a process-local, unique identifier assigned to this schedule
     * object.
     */
    public int getSerial() {
        return serial;
    }

    /**
     * pending is set before dispatch, so a cancel from here on sends the matching close. Clearing
     * openTask makes a later open timer fire a no-op.
     */
    public void scheduleOpen() {
        pending = true;
        openTask = null;
        // First read time minus the queue delay, which is when the open timer was due.
        DeviceMessage msg = new DeviceMessage(this,
                getBaseTime() - firstDelay, getSerial());

        EventDispatcher.getInstance().dispatch(getQueue().getOwner(), msg,
                getHandler());
    }

    public TaskId getHandler() {
        return handler;
    }

    public boolean scheduleNextSample() {
        // Uses the count before the increment. With base 5000 and retryDelay 3000, sample 1 is
        // stamped 5000 and sample 2 is stamped 8000.
        long messageTime = getBaseTime() + (samplesTaken * getRetryDelay());
        // The offset is the incremented count, running from 1 to sampleSize.
        DeviceMessage msg = new DeviceMessage(this, messageTime,
                ++samplesTaken,
                getRepeatInterval(),
                getPeriod(),
                getSerial());

        EventDispatcher.getInstance().dispatch(getQueue().getOwner(), msg,
                getHandler());

        // True once this read was the last of the set.
        return samplesTaken >= sampleSize;
    }

    public SampleListener getListener() {
        return listener;
    }

    /**
     * Resets the state of this schedule so that it can be reused.
     */
    public void reset() {
        // Only drops the task references. Tasks still on the timer are removed by cancel, so
        // cancel first when the schedule may be running. pending, retryDelay and serial are kept.
        nextSampleTime = 0;
        firstDelay = 0;
        openTask = null;
        readTask = null;
        started = false;
        queue = null;
        samplesTaken = 0;
    }

    /**
     * Called by the schedule queue when this schedule is added to it.
     * Schedules the open and read timer tasks.
     */
    public void start(int delay, boolean isOpen) {
        if (started) {
            return;
        }

        // The open waits for the start delay less the queue delay, never below zero. An already
        // open device is opened at once. The first read follows the open by the queue delay.
        // Example: startDelay 5000 and delay 2000 give the open at 3000 and the read at 5000.
        long startTime = startDelay > delay ?
                startDelay - delay :
                0;

        if (delay > startDelay) {
            startTime = 0;
        }

        if (isOpen) {
            startTime = 0;
        }

        // The task constructors read the queue owner, so setQueue must run before start.
        openTask = new ScheduleOpenTask(this);
        TimerScheduler.getInstance().schedule(openTask, startTime);

        readTask = new ScheduleReadTask(this);

        startTime += delay;
        // Base for all later message times.
        nextSampleTime = Clock.getMonotonicTime() + startTime;
        firstDelay = delay;
        TimerScheduler.getInstance().schedule(readTask, startTime);

        started = true;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    void setQueue(ScheduleQueue queue) {
        this.queue = queue;
    }

    /**
     * Creates a schedule with a custom retry delay
     */
    public Schedule(long startDelay, int retryDelay, int sampleSize, int period,
                    boolean repeating, String name, TaskId handler,
                    SampleListener listener) {
        this(startDelay, sampleSize, period, repeating, name, handler, listener);
        // Replaces the 3000 ms default.
        this.retryDelay = retryDelay;
    }

    /**
     * Creates a new schedule
     *
     * @param startDelay   The delay in miliiseconds before the first sample
     *                     is tried
     * @param sampleSize   Number of samples to take
     * @param period       Sampling period passed to the device with each read
     * @param repeating    True if the samples should
     *                     be repeated
     * @param name         Name of this schedule
     */
    public Schedule(long startDelay, int sampleSize, int period,
                    boolean repeating, String name, TaskId handler,
                    SampleListener listener) {

        if (sampleSize < 1) {
            throw new RuntimeException("sampleSize must be 1 or more");
        }

        // A repeating single-sample schedule must wait at least 1000 ms before sampling.
        if (repeating && (sampleSize == 1) && (startDelay < 1000)) {
            throw new RuntimeException("when using a repeating schedule with a"
                    + " sampleSize of 1, the delay must be 1000 (ms) or more");
        }

        this.startDelay = startDelay;
        this.sampleSize = sampleSize;
        this.period = period;
        this.repeating = repeating;
        this.name = name;
        this.handler = handler;
        this.listener = listener;
        this.nextSampleTime = Clock.getMonotonicTime() + startDelay;
        this.serial = nextCounter();
    }

    /**
     * Creates a new schedule that uses a default delay, sample size and
     * period.
     *
     * @param name     Name of this schedule
     * @param handler  Task that receives the sensor data
     * @param listener Sample listener
     */
    public Schedule(String name, TaskId handler, SampleListener listener) {
        // Immediate, single, non-repeating sample with period 0.
        this(0, 1, 0, false, name, handler, listener);
    }

    /**
     * Runs on the queue owner's task. clear drops the schedule, so a fire after cancel returns
     * true without acting.
     */
    private class ScheduleOpenTask extends TaskTimer {

        private Schedule schedule;

        ScheduleOpenTask(Schedule schedule) {
            super("sensorScheduleOpen", queueOf(Schedule.this).getOwner());
            this.schedule = schedule;
        }

        @Override
        public boolean onExpired() {
            if (schedule == null) {
                return true;
            }
            return openTimedOut(schedule);
        }

        void clear() {
            this.schedule = null;
        }
    }

    /**
     * Same pattern as the open task, for read timeouts.
     */
    private class ScheduleReadTask extends TaskTimer {

        private Schedule schedule;

        ScheduleReadTask(Schedule schedule) {
            super("sensorScheduleRead", queueOf(Schedule.this).getOwner());
            this.schedule = schedule;
        }

        @Override
        public boolean onExpired() {
            if (schedule == null) {
                return true;
            }
            return readTimedOut(schedule);
        }

        void clear() {
            this.schedule = null;
        }
    }
}
