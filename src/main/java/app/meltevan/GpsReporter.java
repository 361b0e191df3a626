/*
 * A SensorThread that reads GPS fixes, retries once when a reported read gives no accepted fix,
 * and publishes the chosen fix to persisted report values and the diagnostic registry. Usage
 * metrics live in a gps collection: isOpen fetches the open, read, close and usage counters, the
 * device overrides update them, and close removes the collection and clears them. isOpen must
 * therefore have returned true before openDevice, readDevice or closeDevice run, since those
 * methods dereference the counters. sessionStartTime is set to now by openDevice and reset to 0 by
 * closeDevice.
 */
package app.meltevan;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;
import app.registry.PersistedValue;
import app.timer.Clock;
import app.timer.Stopwatch;
import diagnostics.DiagnosticRegistry;
import metrics.CounterMetric;
import metrics.MetricFactory;
import metrics.PerfMetricsReporter;
import sensor.Schedule;
import sensor.SensorData;
import sensor.SensorThread;

public class GpsReporter extends SensorThread {
    private MetricFactory gpsStore;
    private CounterMetric openCounter;
    private CounterMetric readCounter;
    private CounterMetric closeCounter;
    private CounterMetric usageMsecsCounter;
    private final Stopwatch usageTimer = new Stopwatch();
    private DiagnosticRegistry statsRecorder;
    private PersistedValue elapsedTimeReport;
    private PersistedValue latitudeReport;
    private PersistedValue longitudeReport;
    private PersistedValue altitudeReport;
    private PersistedValue horzAccuracyReport;
    private PersistedValue speedReport;
    private PersistedValue bearingReport;
    /**
     * Monotonic time of the latest open; fixes whose time is not later than this are never passed
     * to fixCache.
     */
    private long sessionStartTime;
    private final FixFilter fixCache;
    private final GpsFixSupport fixSupport;

    public GpsReporter() {
        super(LibraryLoader.getLibrary().getDefaultClient());
        this.statsRecorder = DiagnosticRegistry.getInstance();
        this.elapsedTimeReport = new PersistedValue("reportGpsElapsedTime", 0L);
        this.latitudeReport = new PersistedValue("reportLatitude", 0);
        this.longitudeReport = new PersistedValue("reportLongitude", 0);
        this.altitudeReport = new PersistedValue("reportAltitude", 0);
        this.horzAccuracyReport = new PersistedValue("reportHorzAccuracy", 0);
        this.speedReport = new PersistedValue("reportSpeed", 0);
        // Bearing defaults to -1 rather than 0, so an unset bearing differs from a real bearing of
        // 0.
        this.bearingReport = new PersistedValue("reportBearing", -1);
        this.sessionStartTime = Clock.getMonotonicTime();
        this.fixCache = new FixFilter();
        this.fixSupport = new GpsFixSupport();
        // Both timing values start at 0 and are later copied into the GPSTimeToFirstFix and
        // GPSTimeToSubsequentFix diagnostics.
        this.setSampleInterval(0);
        this.setAverageDelay(0);
    }

    @Override
    protected boolean closeDevice() {
        boolean result = super.closeDevice();
        if (result) {
            this.sessionStartTime = 0L;
            // The usage counter grows by the stopwatch time of this session, measured from the
            // matching openDevice.
            this.closeCounter.increment();
            this.usageTimer.stop();
            this.usageMsecsCounter.add(this.usageTimer.elapsed());
        }
        return result;
    }

    @Override
    protected boolean openDevice() {
        boolean result = super.openDevice();
        if (result) {
            this.sessionStartTime = Clock.getMonotonicTime();
            this.openCounter.increment();
            this.usageTimer.start();
        }
        return result;
    }

    @Override
    protected SensorData readDevice(Schedule schedule, boolean performReport, int delayMillis, int sampleCount, int accuracyThreshold, int timeoutMillis) {
        boolean reportRequested = performReport;
        GpsFix data = null;
        int attempt = 0;
        // At most two reads; only the first one asks for a report.
        while (attempt < 2) {
            data = (GpsFix) super.readDevice(schedule, reportRequested, delayMillis, sampleCount, accuracyThreshold, timeoutMillis);
            this.readCounter.increment();
            if (!performReport) {
                break;
            }
            if (data != null) {
                if (data.isValid()) {
                    long n = this.sessionStartTime;
                    long time = data.getTime();
                    if (n < time) {
                        this.fixCache.filterFix(data);
                        if (data.isAccepted()) {
                            break;
                        }
                    }
                } else if (data.isInterpolated()) {
                    data = null;
                }
            }
            reportRequested = false;
            ++attempt;
        }
        if (data == null) {
            data = new GpsFix(schedule);
        }
        FixUtils.onFix(data);
        this.elapsedTimeReport.set(data.getTime());
        // Coordinates are stored as microdegrees truncated toward zero, so 49.2827 becomes
        // 49282700. Altitude, accuracy and bearing add 0.5 before truncating, so 12.6 becomes 13,
        // and speed keeps one decimal, so 3.47 becomes 34.
        this.latitudeReport.set((int) (data.getPosition().getLatitude() * 1000000.0));
        this.longitudeReport.set((int) (data.getPosition().getLongitude() * 1000000.0));
        this.altitudeReport.set((int) (data.getPosition().getAltitude() + 0.5));
        this.horzAccuracyReport.set((int) (data.getHorizontalAccuracy() + 0.5));
        this.speedReport.set((int) (data.getSpeed() * 10.0f));
        this.bearingReport.set((int) (data.getBearing() + 0.5));
        this.statsRecorder.setInt("GPSTimeToFirstFix", this.getSampleInterval());
        this.statsRecorder.setInt("GPSTimeToSubsequentFix", this.getAverageDelay());
        this.statsRecorder.setDouble("GPSFixLatitude", data.getPosition().getLatitude());
        this.statsRecorder.setDouble("GPSFixLongitude", data.getPosition().getLongitude());
        this.statsRecorder.setFloat("GPSFixAltitude", data.getPosition().getAltitude());
        this.statsRecorder.setFloat("GPSFixHorizontalAccuracy", data.getHorizontalAccuracy());
        this.statsRecorder.setLong("SampleTime", data.getTime());
        this.statsRecorder.setFloat("GPSFixSpeed", data.getSpeed());
        this.statsRecorder.setInt("SampleSize", sampleCount);
        // Applied with false just before the flag is read, so the SNR label below follows this
        // call.
        this.fixSupport.applyFix(data, false);
        // The SNR text is the filter verdict plus the fix history SNR to two decimals, for example
        // good (27.35).
        if (data.isFiltered()) {
            DiagnosticRegistry diagnosticRegistry = this.statsRecorder;
            StringBuilder sb = new StringBuilder();
            sb.append("low (");
            sb.append(SessionUtils.formatFixed(data.getFixHistory().getSnr(), 2));
            sb.append(")");
            diagnosticRegistry.setString("GPSSnr", sb.toString());
        } else {
            DiagnosticRegistry diagnosticRegistry2 = this.statsRecorder;
            StringBuilder sb2 = new StringBuilder();
            sb2.append("good (");
            sb2.append(SessionUtils.formatFixed(data.getFixHistory().getSnr(), 2));
            sb2.append(")");
            diagnosticRegistry2.setString("GPSSnr", sb2.toString());
        }
        // stop is called after every diagnostic value for this read has been set.
        this.statsRecorder.stop();
        return data;
    }

    /**
     * Each true result re-fetches the gps collection and its four counters, so the counters are
     * usable from the first successful isOpen call.
     */
    @Override
    public boolean isOpen() {
        if (!super.isOpen()) {
            return false;
        }
        this.gpsStore = PerfMetricsReporter.getInstance().getOrCreateCollection("gps");
        this.openCounter = this.gpsStore.getCounter("OpenCnt");
        this.readCounter = this.gpsStore.getCounter("ReadCnt");
        this.closeCounter = this.gpsStore.getCounter("CloseCnt");
        this.usageMsecsCounter = this.gpsStore.getCounter("UsageMsecs");
        return true;
    }

    @Override
    public boolean close(boolean forceClose) {
        if (!super.close(forceClose)) {
            return false;
        }
        // Counters are cleared only when the base close succeeded; a refused close leaves the
        // collection and counters in place.
        this.gpsStore = PerfMetricsReporter.getInstance().removeCollection("gps");
        this.openCounter = null;
        this.readCounter = null;
        this.closeCounter = null;
        this.usageMsecsCounter = null;
        // Diagnostics are reset to neutral values, with SampleTime set to the current monotonic
        // time and GPSSnr set to none, so the last fix does not remain visible after closing.
        this.statsRecorder.setDouble("GPSFixLatitude", 0.0);
        this.statsRecorder.setDouble("GPSFixLongitude", 0.0);
        this.statsRecorder.setFloat("GPSFixAltitude", 0.0f);
        this.statsRecorder.setFloat("GPSFixHorizontalAccuracy", 0.0f);
        this.statsRecorder.setLong("SampleTime", Clock.getMonotonicTime());
        this.statsRecorder.setInt("SampleSize", 0);
        this.statsRecorder.setFloat("GPSFixSpeed", 0.0f);
        this.statsRecorder.setString("GPSSnr", "none");
        this.statsRecorder.stop();
        return true;
    }
}
