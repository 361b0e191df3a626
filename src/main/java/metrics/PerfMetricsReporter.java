package metrics;

import acorn.core.LibraryLoader;
import acorn.core.SdkConfig;
import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import json.JsonException;
import json.JsonObject;
import app.messages.PerfMetricReportMessage;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.task.EventDispatcher;
import app.task.Message2;
import app.task.MessageBlock;
import app.task.TaskId;
import app.task.TaskThread;
import app.task.TaskTimer;
import app.timer.TimerScheduler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Reports fire on a cycle aligned to local midnight; the last report of each day cycle (countdown
 * zero) is always sent full, the others as deltas.
 */
public class PerfMetricsReporter extends TaskThread {
/*
 * This class maintains the list of all metric collections and is responsible for
 * generating and delivering performance metrics reports on a regular schedule.
 *
 * Regular reports reset the metric values once they have been reported, so that
 * values accumulate per reporting period. Incremental reports include only metrics
 * with a nonzero value; full reports include every metric.
 */

    private static class PerfMetricTimer extends TaskTimer {
        /**
         * firstReport is cleared only on a pop where this flag was already set, so the first two
         * pops of a new timer both build full reports.
         */
        boolean reported = false;

        PerfMetricTimer(TaskId id)
        {
            super("perfMetricTimer", id);
        }
    }

    private static class ReportSendTimer extends TaskTimer {
        /**
         * Held until the timer pops or a newer report forces delivery; set to null once handed to
         * the OTA task.
         */
        private PerfMetricReportMessage report;

        ReportSendTimer(TaskId id, PerfMetricReportMessage message)
        {
            super("deferredReportSendTimer", id);
            report = message;
        }
    }

    // List of metric collections
    private final List collections = new ArrayList();

    private final AppLogger log8 = new AppLogger(Subsystem.METRICS);

    private final PersistedValue configChannel = new PersistedValue("PM", SdkConfig.pmSettings);
    private final ConfigFetchTask configTask = new ConfigFetchTask();
    /**
     * One day in milliseconds (86,400,000), used until a config supplies an interval.
     */
    private int reportIntervalMs = (86400 * 1000);
    private boolean configEnabled = false;
    private boolean intervalChanged = false;
    private boolean firstReport = true;
    private int  reportsPerDay = 0;
    private int reportCountdown = 0;
    private TaskTimer reportTimer;
    private TaskTimer sendTimer;
    private String lastReportTime;
    /**
     * Only used to spread report delivery over the interval.
     */
    private static final Random random = new Random(SessionUtils.getServerTimeMillis());
    private static PerfMetricsReporter instance;

    private class ConfigFetchTask extends RegistryListener {
        @Override
        public void onNotify()
        {
            parseConfig(configChannel.getValue());
        }
    }

    /**
     * Stops the running instance and releases the singleton.
     */
    public static synchronized void shutdown()
    {
        if (instance.isRunning()) {
            instance.close(instance.isActive());
        }
        instance = null;
    }

    /**
     * Get the singleton instance of the PerfMetricsReporter class.
     * @return PerfMetricsReporter instance reference
     * @see PerfMetricsReporter
     */
    public static synchronized PerfMetricsReporter getInstance()
    {
        if (instance == null) {
            instance = new PerfMetricsReporter();
        }

        return instance;
    }

    public PerfMetricsReporter()
    {
        super(TaskId.METRICS);
    }

    /**
     * Delivers the carried report to the OTA task rather than dropping it, then clears it, so a
     * second call for the same timer sends nothing.
     */
    private void cancelSendTimer(TaskTimer timer)
    {
        if (((ReportSendTimer)timer).report != null) {
            EventDispatcher.getInstance().send(TaskId.OTA, ((ReportSendTimer)timer).report, TaskId.ANON);
            ((ReportSendTimer)timer).report = null;
            sendTimer = null;
        }
    }

    private void onPerfMetricTimer(TaskTimer timer)
    {
        PerfMetricTimer pmTimer = (PerfMetricTimer)timer;
        PerfMetricReportMessage report;
        // A full report is built on the first reports and whenever the countdown has reached zero;
        // otherwise only nonzero metrics are included.
        boolean delta = (firstReport == false && reportCountdown != 0) ? true : false;

        // Send out a new report
        try {
            report = buildReport(delta, true);
            sendReport(report);
        } catch (JsonException e) {
            log8.error(this, "unable to encode metrics report for reporting", e);
        }

        // The first report will be marked not-delta, record this
        if (pmTimer.reported)
            firstReport = false;
        pmTimer.reported = true;

        // A disabled config still lets this pop send its report; the timer stops here rather than
        // when the config changed.
        if (configEnabled == false) {
            cancelTimer(pmTimer);
        } else if (reportCountdown == 0) {
            // An interval change only takes effect at the day boundary, so the new schedule starts
            // aligned to midnight.
            if (intervalChanged) {
                restartTimer(pmTimer);
            }
            // This replaces the countdown that scheduleTimer computed during a restart.
            reportCountdown = reportsPerDay - 1;
        } else
            reportCountdown--;
    }

    /**
     * A null config changes nothing. A missing "e" keeps the previous enabled state, and a missing
     * or unlisted "i" falls back to 1440 minutes.
     */
    private void parseConfig(String config)
    {
        int interval = -1;

        if (config == null) {
            return;
        }

        try {
            JsonObject jconfig = new JsonObject(config);
            if (jconfig.has("i"))
                interval = jconfig.getInt("i");
            if (jconfig.has("e"))
                configEnabled = jconfig.getBoolean("e");
        } catch (JsonException e) {
            log8.error(this, "unable to parse JSON configuration: " + config);
            // On a parse error the previous interval and enabled state are kept.
            return;
        }

        // Disabling does not cancel the timer here; the next pop cancels it.
        if (configEnabled == false)
            return;

        switch (interval) {
        // Every accepted interval divides 1440 evenly, so reportsPerDay is a whole number and pops
        // land exactly on midnight.
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
        case 10:
        case 15:
        case 20:
        case 30:
        case 60:
        case 120:
        case 180:
        case 240:
        case 360:
        case 480:
        case 720:
        case 1440:
            break;
        default:
            // Set default (once a day)
            interval = 1440;
            break;
        }

        // For example, 15 minutes gives 900,000 ms and 96 reports per day.
        int interval_ms = interval * (60 * 1000);
        if (interval_ms != reportIntervalMs) {
            reportIntervalMs = interval_ms;
            intervalChanged = true; // will cause restart on next timer pop
        }
        reportsPerDay = 86400000 / reportIntervalMs;
        // With a timer already running, only the stored interval changes; the restart waits for
        // the day boundary.
        if (reportTimer == null) {
            // We are not currently reporting, start an interval timer
            scheduleTimer(new PerfMetricTimer(getTaskId()));
        }
    }

    private PerfMetricReportMessage buildReport(boolean delta, boolean regular) throws JsonException
    {
        PerfMetricReportMessage report = new PerfMetricReportMessage();
        JsonObject collectionsObj = new JsonObject();
        // One timestamp is used for the whole report, so the analytics events and the report share
        // the same end time.
        long now = SessionUtils.getServerTimeMillis();
        String isoTime = SessionUtils.formatIsoTime(now);

        report.setTimestamp(now);
        report.setTimeZone(SessionUtils.getTimeZoneOffsetSeconds());
        report.setLocalTime(now);
        report.setDuration((reportIntervalMs / (60 * 1000)));
        // Regular reports reset the metrics and log analytics events. Forced reports do neither,
        // so they do not disturb the accumulating values.
        if (regular) {
            report.setAccumulate(true);
            if (delta)
                report.setGuidance("this is an incremental report, only collected metrics that have a nonzero value are included, use to accumulate daily metric totals");
            else
                report.setGuidance("this is a full report, all collected metrics are present including ones with zero value, use to accumulate daily metric totals and to set the valid list of metric names and types");
        } else {
            report.setAccumulate(false);
            report.setGuidance("this is a forced full report for snapshot or testing purposes, do not accumulate the metrics for regular reporting as it will cause events to be double counted, use to present a current view of performance");
        }
        if (delta)
            report.markIncrement();

        for (Iterator it = snapshotCollections().iterator(); it.hasNext(); ) {
            MetricCollection mc = (MetricCollection)it.next();
            JsonObject metricCollection = new JsonObject();
            JsonObject metricObjects = new JsonObject();
            Metric[] metrics = mc.getMetrics();

            // Each getValue call on a gauge runs its callback, so a gauge callback can run several
            // times per report.
            for (int i = 0; i < metrics.length; i++) {
                // Upload each metric as an analytics event
                if (regular) {
                    HashMap m = new HashMap();
                    m.put("startTime", lastReportTime);
                    m.put("endTime", isoTime);
                    m.put("periodSecs", Integer.toString(reportIntervalMs / (60 * 1000)));
                    m.put("typ", metrics[i].getTypeName());
                    m.put("val", Long.toString(metrics[i].getValue()));
                    String key = "pm:" + mc.getName() + ":" + metrics[i].getName();
                    LibraryLoader.getLibrary().logEvent(key, m);
                }

                // For deltas, only report metrics that have a nonzero value
                if (metrics[i].getValue() == 0L && delta == true)
                    continue;

                JsonObject mobj = new JsonObject();
                mobj.put("typ", metrics[i].getTypeName());
                mobj.putLong("val", metrics[i].getValue());

                // Reset the metric (set to zero or initial state) - note that
                // we do this regardless of the setting of the delta flag
                if (regular)
                    metrics[i].reset();

                metricObjects.put(metrics[i].getName(), mobj);
            }
            // Collections with no included metrics are left out of the report entirely.
            if (metricObjects.length() > 0) {
                metricCollection.put("metrics", metricObjects);
                collectionsObj.put(mc.getName(), metricCollection);
            }
        }
        report.setCollections(collectionsObj);
        // Also updated by forced reports, so the next regular report's start time moves to this
        // point.
        lastReportTime = isoTime;

        return report;
    }

    private synchronized List snapshotCollections()
    {
        return new ArrayList(collections);
    }

    private void restartTimer(TaskTimer timer)
    {
        cancelTimer(timer);
        scheduleTimer(timer);
    }

    private void sendReport(PerfMetricReportMessage report)
    {
        // A still-pending report is delivered immediately so that no report is lost when the next
        // one is queued.
        if (sendTimer != null) {
            log8.info(this, "wtf - previous message not sent yet, sending now");
            TimerScheduler.getInstance().remove(sendTimer);
            cancelSendTimer(sendTimer);
            sendTimer = null;
        }

        // The timer carries the report until it is sent
        sendTimer = new ReportSendTimer(getTaskId(), report);

        // Add a random delay to the report send
        TimerScheduler.getInstance().schedule(sendTimer, random.nextInt(reportIntervalMs));
    }

    private void scheduleTimer(TaskTimer timer)
    {
        reportTimer = timer;
        // This is the number of milliseconds until the next local midnight. For example, at 22:20
        // with a 1 h interval it is 6,000,000, the offset is 2,400,000 (first pop at 23:00) and
        // the countdown is 1, so 23:00 sends a delta and 00:00 sends a full report.
        int millisFromMidnight = 86400000 - (int)(SessionUtils.getLocalTimeMillis() % 86400000L);
        long millisOffset = millisFromMidnight % reportIntervalMs;
        //
        // The offset is so that we are always reporting on a fixed cycle from midnight.
        //
        Date reportTimerDate = new Date(SessionUtils.getServerTimeMillis() + millisOffset);
        TimerScheduler.getInstance().scheduleAt(reportTimer, reportTimerDate, reportIntervalMs);
        // This is the number of whole intervals left before midnight. At zero, the next pop sends
        // a full report and sets the countdown to reportsPerDay - 1.
        reportCountdown = millisFromMidnight / reportIntervalMs;
        intervalChanged = false;
        // The first report's start time is its own first pop time.
        lastReportTime = SessionUtils.formatIsoTime(reportTimerDate.getTime());
    }

    private void cancelTimer(TaskTimer timer)
    {
        //
        //  Stop our system timer
        //
        TimerScheduler.getInstance().remove(timer);
        // A null reportTimer lets the next enabled config start a fresh timer.
        reportTimer = null;
        intervalChanged = false;
        reportCountdown = 0;
    }

    /**
     * <p>Removes an existing collection of metrics and all the metrics in it.</p>
     *
     * @param collectionName Name of collection to remove.
     * @return Always null.
     * @see {@link MetricFactory}
     */
    public synchronized MetricFactory removeCollection(String collectionName)
    {
        // A null name throws NullPointerException here.
        if (collectionName.isEmpty())
            throw new IllegalArgumentException("collection name cannot be empty");
        for (Iterator it = collections.iterator(); it.hasNext(); ) {
            MetricCollection mc = (MetricCollection)it.next();
            if (mc.getName().equals(collectionName)) {
                it.remove();
                // Callers holding metrics from this collection can keep using them, but the
                // metrics are no longer reported.
                mc.clear();
                break;
            }
        }
        return null;
    }

    /**
     * <p>Get an existing collection of metrics with the name specified. If it does not
     * exist it will be created.</p>
     *
     * <p>Once obtained, it is possible to release the reference - this reporter
     * maintains a separate reference that is removed only when the collection itself is
     * removed.</p>
     *
     * @param collectionName Name of the collection to retrieve or create.
     * @return Reference to existing or newly created collection
     * @see {@link #removeCollection}
     */
    public synchronized MetricFactory getOrCreateCollection(String collectionName)
    {
        if (collectionName.isEmpty())
            throw new IllegalArgumentException("collection name cannot be empty");
        // Names are unique, because an existing collection is always returned before a new one is
        // created.
        for (Iterator it = collections.iterator(); it.hasNext(); ) {
            MetricCollection mc = (MetricCollection)it.next();
            if (mc.getName().equals(collectionName))
                return mc;
        }
        MetricCollection newCollection = new MetricCollection(collectionName);
        collections.add(newCollection);
        return newCollection;
    }


    //
    // Internal methods
    //
    protected void handleUnknownMessage(TaskId source, Message2 msg)
    {
        log8.warn(this, "Unrecognized message: source task = " + source.getName() + " message type = " + msg.getClass().getName());
    }

    protected void handleTimerMessage(TaskTimer timer)
    {
        // These names must match the names passed to the timer constructors. Any other timer name
        // is ignored.
        switch (timer.getName()) {
        case "perfMetricTimer":
            onPerfMetricTimer(timer);
            break;
        case "deferredReportSendTimer":
            cancelSendTimer(timer);
            break;
        }
    }

    @Override
    public boolean isOpen()
    {
        if (super.isOpen() == false)
            return false;

        // The current config is applied before listening, so the stored value takes effect without
        // waiting for a change notification.
        parseConfig(configChannel.getValue());
        configChannel.addListener(configTask);
        activate();
        return true;
    }

    @Override
    public boolean close(boolean forceClose)
    {
        if (super.close(forceClose) == false)
            return false;

        // A pending report send timer is left in place and will still deliver.
        configChannel.removeListeners();
        configEnabled = false;
        if (reportTimer != null)
            cancelTimer(reportTimer);
        return true;
    }

    @Override
    protected void handleMessage2(MessageBlock message2)
    {
        Message2 message = (Message2)message2.getPayload();
        TaskId source = message.getSourceTask();
        // Type 4 carries timer messages
        switch (message2.getType()) {
        case 4:
            handleTimerMessage((TaskTimer)message);
            break;
        case 2:
            handleUnknownMessage(source, message);
            break;
        default:
            log8.error(this, "unexpected message type(" + message2.getType() + ") from source task " + source.getName());
            break;
        }
    }
}
