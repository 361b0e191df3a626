package sensor;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.store.EventSource;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.timer.CountdownTimer;
import app.timer.Stopwatch;

import metrics.CounterMetric;
import metrics.MaxMetric;
import metrics.MetricFactory;
import metrics.MinMetric;
import metrics.PerfMetricsReporter;

/**
 * A SensorThread manages communications with a sensor device through an
 * EventSource.  It handles the open, read and close messages sent by
 * schedules and delivers the sensor data to the schedules' listeners.
 */
public abstract class SensorThread extends ManagedTask {

    protected AppLogger logger = new AppLogger(Subsystem.SENSOR);

    /**
     * 1 is cold (no opens outstanding), 2 is warm (opened, no read since) and 3 is hot (read since
     * opening).
     */
    private int state = 1;  /* STATE_COLD */

    /**
     * Device
     */
    private EventSource device;

    /**
     * Average read time while the device is warm, used as the queue delay
     */
    private int sampleInterval;

    /**
     * Average read time while the device is hot (in msecs)
     */
    private int averageDelay;

    /**
     * Device name
     */
    private String deviceName;

    /**
     * Number of outstanding opens
     */
    private volatile int openCount = 0;

    /**
     * Interval average variables
     */
    private int intervalCount = 0;
    /**
     * Ring buffers of the last 10 read times. Warm reads feed intervalHistory and hot reads feed
     * latencyHistory.
     */
    private int[] intervalHistory = new int[10];

    private int latencyCount = 0;
    private int[] latencyHistory = new int[10];

    /**
     * Last valid sensor data, the time since it was read and the serial of
     * the schedule that read it
     */
    private SensorData lastSensorData;
    private final Stopwatch dataTimer = new Stopwatch();
    private int lastSampleIndex = 0;
    /**
     * Limits device resets after invalid reads to one per 60000 ms.
     */
    private final CountdownTimer reinitLimiter =
            new CountdownTimer(60000L, true);

    private final Stopwatch readTimer = new Stopwatch();

    /**
     * Owned by this task, so schedule timers and open, read and close messages come back here.
     */
    private final ScheduleQueue scheduleQueue =
            new ScheduleQueue(getTaskId());

    protected SensorThread(EventSource device) {
        // The device supplies this task's id.
        super(device.getState());

        this.device = device;

        for (int i = 0; i < 10; i++) {
            intervalHistory[i] = 0;
        }

        for (int i = 0; i < 10; i++) {
            latencyHistory[i] = 0;
        }
    }

    /**
     * Adds a schedule to this thread's queue.  Returns <code>false</code> if
     * the worker thread is dead.
     */
    public boolean addSchedule(Schedule s, boolean b) {
        // A dead worker is closed, which also cancels every queued schedule.
        if (!isAlive()) {
            logger.critical(this, device.getName()
                                  + ": addSchedule: worker thread is dead");
            close(false);
            return false;
        }

        return scheduleQueue.addSchedule(s, b);
    }

    public void cancelSchedules() {
        scheduleQueue.cancelAll();
    }

    /**
     * Closes the device.  Returns <code>false</code> if closing failed.
     */
    protected boolean closeDevice() {
        try {
            // resume is the EventSource call this class uses to close the device.
            device.resume();
            return true;
        }
        catch (Throwable t) {
            logger.critical(this, "error closing device: " + device.getName()
                                  + ": " + t.toString());
            return false;
        }
    }

    /**
     * Returns the current sample interval for the device.
     */
    public int getSampleInterval() {
        return sampleInterval;
    }

    public int getAverageDelay() {
        return averageDelay;
    }

    /**
     * Opens the device.  Returns <code>false</code> if opening failed.
     */
    protected boolean openDevice() {
        try {
            // setName is the EventSource call used to open the device.
            device.setName(deviceName);
            return true;
        }
        catch (Throwable t) {
            logger.critical(this, "error opening device: "
                                  + device.getName() + ": " + t.toString());
            return false;
        }
    }

    /**
     * Reads a sample from the device and remembers it if it is valid.
     * Returns <code>null</code> if the device failed.
     */
    protected SensorData readDevice(Schedule schedule,
                                    boolean state, int offset,
                                    int sampleSize, int id, int mode) {
        SensorData data = null;

        try {
            // The mode goes in as createRequest's second argument.
            data = device.createRequest(schedule, mode);

            if (data == null) {
                throw new RuntimeException("illegal sensor data value readDevice returned null, return invalid sensor data instead");
            }

            // Only valid data is kept for reuse. dataTimer measures its age and lastSampleIndex
            // records the serial of the schedule that read it.
            if (data.isValid()) {
                lastSensorData = data;
                dataTimer.start();
                lastSampleIndex = id;
            }
        }
        catch (Throwable t) {
            // Failures are only logged. The caller gets whatever was assigned to data, which may
            // be null.
            logger.critical(this, "error reading device: "
                                  + device.getName()
                                  + ": " + t.toString());
        }

        // These metric fields are created in isOpen and cleared in close.
        minMemFree.recordMax(Runtime.getRuntime().freeMemory());
        maxMemFree.recordMin(Runtime.getRuntime().freeMemory());

        return data;
    }

    /**
     * Average of the last ten read times taken while the device was warm
     */
    protected int averageInterval(int elapsedTime) {
        // Example: after reads of 100, 200 and 300 ms the average is 200. From the eleventh read
        // on, the oldest slot is overwritten and the average covers the last 10.
        intervalHistory[(intervalCount++) % 10] = elapsedTime;
        int size = intervalCount > 10 ? 10 : intervalCount;

        int average = 0;
        for (int i = 0; i < size; i++) {
            average += intervalHistory[i];
        }
        if (size > 0) {
            return average / size;
        }
        else {
            return 0;
        }
    }

    /**
     * Average of the last ten read times taken while the device was hot
     */
    protected int averageLatency(int elapsedTime) {
        // Same ring buffer scheme as averageInterval.
        latencyHistory[(latencyCount++) % 10] = elapsedTime;
        int size = latencyCount > 10 ? 10 : latencyCount;

        int average = 0;
        for (int i = 0; i < size; i++) {
            average += latencyHistory[i];
        }
        if (size > 0) {
            return average / size;
        }
        else {
            return 0;
        }
    }

    /**
     * Removes <code>schedule</code> schedule from the thread.  The method will
     * return <code>true</code> if the schedule existed, <code>false</code>
     * otherwise.
     */
    public boolean removeSchedule(Schedule s) {
        return scheduleQueue.removeAndCancel(s);
    }

    /**
     * Resets the device, logging any failure.
     */
    protected void resetDevice() {
        try {
            device.stop();
        }
        catch (Throwable t) {
            logger.critical(this, "error reseting device: "
                                  + device.getName()
                                  + ": " + t.toString());
        }
    }

    /**
     * Sets the sample interval, limited to 0 .. 60000 ms, and passes it to
     * the schedule queue as its delay.
     *
     * @param delay delta time in msecs
     */
    protected void setSampleInterval(int delay) {
        // Example: 75000 becomes 60000 and -5 becomes 0. The result is the delay given to
        // schedules added afterwards.
        if (delay > 1 * 60 * 1000) {
            delay = 1 * 60 * 1000;
        }
        if (delay < 0) {
            delay = 0;
        }
        this.sampleInterval = delay;
        scheduleQueue.setRetryDelay(sampleInterval);
    }

    /**
     * Sets the average delay, limited to 0 .. 60000 ms
     */
    protected void setAverageDelay(int delay) {
        if (delay > 1 * 60 * 1000) {
            delay = 1 * 60 * 1000;
        }
        if (delay < 0) {
            delay = 0;
        }
        this.averageDelay = delay;
    }

    private String describeState() {
        switch (state) {
            case 1:
                return "DEVICE COLD";

            case 2:
                return "DEVICE WARM";

            case 3:
                return "DEVICE HOT";

            default:
                return "UNKNOWN_STATE";
        }
    }

    private int decrementOpenCount() {
        // Surplus closes are ignored. The device is closed only when the last open is matched.
        if (openCount <= 0) {
            return 0;
        }

        if (--openCount == 0) {
            closeDevice();
        }

        return openCount;
    }

    private int incrementOpenCount() {
        // Only the first open touches the device. If it fails, the count stays 0 and 0 is
        // returned, so the state does not turn warm.
        if (openCount == 0 && !openDevice()) {
            return 0;
        }

        ++openCount;
        return openCount;
    }

    /**
     * Handles the open, read and close messages sent by schedules
     */
    @Override
    public void handleUnknownMessage(TaskId sender, Message2 msg) {
        // Every message reaching here is expected to be a DeviceMessage.
        DeviceMessage dm = (DeviceMessage) msg;

        switch (dm.getType()) {
            case 1: // open
                logger.info(this,
                        device.getName() + ": OPEN message received state: "
                                + describeState()
                                + " messages queued: " + getQueue().size());

                // Only the first open moves to warm. Later opens leave a hot device hot.
                if (incrementOpenCount() == 1) {
                    state = /*STATE_WARM*/2;
                }

                break;

            case 3: // read

                logger.info(this,
                        device.getName() + ": READ message received state: "
                                + describeState());

                // Reads are dropped while no open is outstanding.
                if (state == /*STATE_COLD*/1) {
                    logger.error(this, device.getName()
                            + ": READ failed: device not open, dropping read request");
                    return;
                }

                SensorData data;

                // Reuses the last valid data when it is younger than the message interval and was
                // read by a different schedule. One schedule never gets its own earlier sample
                // back.
                if (dataTimer.elapsed() < dm.getInterval()
                        && lastSampleIndex != dm.getCount()
                        && ((data = lastSensorData) != null)) {
                    // reuse the last valid data
                }
                else {
                    // A read in the warm state is the first since opening.
                    boolean open = state == (/*STATE_WARM*/2);

                    readTimer.start();

                    data = readDevice(dm.getSchedule(),
                            open,
                            dm.getOffset(),
                            dm.getSampleSize(),
                            dm.getCount(),
                            dm.getMode());
                    readTimer.stop();
                    long readTime = readTimer.elapsed();

                    if (data == null) {
                        logger.error(this, device.getName()
                                + ": READ failed: no sensor data, dropping read request");
                        return;
                    }

                    if (!data.isValid() && open) {
                        logger.error(this, device.getName()
                                + ": no sensor data, attempting to reinitialise device");
                        // Only a first read after opening can trigger a reset, and at most once
                        // per reinitLimiter period.
                        if (reinitLimiter.isExpired()) {
                            resetDevice();
                            reinitLimiter.restart();
                        }
                    }

                    state = (/*STATE_HOT*/3);

                    // First-read times after opening set the queue delay. Later read times set
                    // averageDelay.
                    if (open) {
                        setSampleInterval(averageInterval((int) readTime));
                    }
                    else {
                        setAverageDelay(averageLatency((int) readTime));
                    }
                }

                SampleTask sampleTask = new SampleTask(dm.getSensorName(),
                        dm.getListener(),
                        data,
                        dm.getOffset(),
                        dm.getSampleSize());

                // On failure the sample is dropped and the schedule is not told.
                if (!sendEvent(dm.getHandler(), sampleTask)) {
                    logger.error(this, device.getName()
                            + ": send sensor data failed");
                    return;
                }

                break;

            case 2: // close
                logger.info(this, device.getName()
                        + ": CLOSE message received state: "
                        + describeState());

                // Goes cold only once every open has a matching close.
                if (decrementOpenCount() == 0) {
                    state = /*STATE_COLD*/1;
                }

                break;

            // Unknown message types are ignored.
            default:
                return;
        }
    }

    private MetricFactory platformStats;
    private MaxMetric minMemFree;
    private MinMetric maxMemFree;
    private CounterMetric memAvail;

    static CounterMetric getMemAvailStat(SensorThread sensorThread) {
        return sensorThread.memAvail;
    }

    @Override
    public boolean isOpen() {
        if (!super.isOpen()) {
            return false;
        }

        device.pause();

        platformStats =
                PerfMetricsReporter
                        .getInstance().getOrCreateCollection("platform");
        minMemFree = platformStats
                .getMax("MinMemFreeBytes");
        maxMemFree = platformStats
                .getMin("MaxMemFreeBytes");
        // Each time the gauge callback runs, it adds Runtime.totalMemory to memAvail.
        memAvail = platformStats
                .getGauge("MemAvailBytes",
                        new Runnable() {
                            @Override
                            public void run() {
                                getMemAvailStat(
                                        SensorThread.this)
                                        .add(Runtime
                                                .getRuntime()
                                                .totalMemory());
                            }
                        });

        return true;
    }

    @Override
    public boolean close(boolean forceClose) {
        if (!super.close(forceClose)) {
            return false;
        }

        // Cancelling first sends closes for pending schedules. The device is then closed directly
        // if opens are still counted.
        cancelSchedules();

        if (openCount > 0) {
            closeDevice();
            openCount = 0;
            state = /*STATE_COLD*/1;
        }

        // The metric fields are cleared here and recreated by isOpen.
        platformStats =
                PerfMetricsReporter
                        .getInstance().removeCollection("platform");

        minMemFree = null;
        maxMemFree = null;
        memAvail = null;

        device.start();

        return true;
    }
}
