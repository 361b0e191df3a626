/*
 * Classifies a batch of GPS fixes as MOVING, STATIONARY, DISTURBANCE or NO_GPS from the movement
 * since a reference fix. computeEvent buffers one SpeedSample per read. On the last read, classify
 * compares the first sample with the reference, using thresholds read from the sensor's effective
 * settings at that moment. The earliest accurate sample of the batch then becomes the new
 * reference and the buffer is cleared. resetState sets the reference and must run before the first
 * full batch, since classify dereferences it.
 */
package flux;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.meltevan.GpsFix;
import statemachine.StateEvent;
import sensor.SensorData;

import java.util.Enumeration;
import java.util.Vector;

public class GpsDisplacementEngine implements EventEngine {
    /**
     * With exactly this many samples the acceleration check runs; any other count skips it and
     * treats the speed as confirmed.
     */
    private static final int EXPECTED_SAMPLE_SIZE = 3;
    /**
     * Replaced only by an accurate sample from a finished batch or by resetState.
     */
    private SpeedSample _lastAccurateFix;
    private final FluxSensor _settings;
    private final AppLogger log = new AppLogger(Subsystem.ALGORITHM);
    private final Vector _samples = new Vector();

    public GpsDisplacementEngine(FluxSensor settings) {
        this._settings = settings;
    }

    private FluxEvent classify() {
        int numSamples = this._samples.size();
        float speedThreshold = this._settings.getEffectiveSettings().getSpeedThreshold();
        int accelerationThreshold = this._settings.getEffectiveSettings().getAccelerationThreshold();
        // Only the first sample is tested for speed against the reference; later samples serve the
        // acceleration check.
        SpeedSample currentSample = (SpeedSample) this._samples.elementAt(0);
        if (!currentSample.isValid()) {
            return FluxEvent.NO_GPS;
        }
        // A reference that is not accurate gives DISTURBANCE for any valid current sample; the
        // reference is replaced once a batch holds an accurate sample.
        if (!this._lastAccurateFix.isAccurate()) {
            return FluxEvent.DISTURBANCE;
        }
        if (!currentSample.isAccurate()) {
            return FluxEvent.DISTURBANCE;
        }
        float speedSincePrevious = currentSample.speedSince(this._lastAccurateFix);
        boolean speedsConfirmed = false;
        float speedBetweenSample2And3 = 0.0f;
        long elapsedTimeSample2And3 = 0;
        if (numSamples != EXPECTED_SAMPLE_SIZE) {
            speedsConfirmed = true;
        } else {
            SpeedSample subsequentSample = (SpeedSample) this._samples.elementAt(1);
            SpeedSample futureSample = (SpeedSample) this._samples.elementAt(EXPECTED_SAMPLE_SIZE - 1);
            // With three samples, reject movement whose speed changes too sharply between them
            if (subsequentSample.isValid() && subsequentSample.isAccurate() && futureSample.isValid() && futureSample.isAccurate()) {
                elapsedTimeSample2And3 = futureSample.timeSince(subsequentSample);
                speedBetweenSample2And3 = subsequentSample.speedSince(currentSample);
                float speedDifferenceBetweenSample2And1 = futureSample.speedSince(subsequentSample) - speedBetweenSample2And3;
                if (speedDifferenceBetweenSample2And1 < 0.0f) {
                    speedDifferenceBetweenSample2And1 *= -1.0f;
                }
                // E.g. gaps of 5000 ms between samples 1-2 and 2-3, with speeds 2.0 then 3.5, give
                // a difference of 1.5 over 2500 + 2500 = 5000 ms, so 1000 * 1.5 / 5000 = 0.3 is
                // compared with the integer acceleration threshold.
                float elapsedTimeSample2And1 = (elapsedTimeSample2And3 / 2) + (subsequentSample.timeSince(currentSample) / 2);
                float speedBetweenSample2And1 = (1000.0f * speedDifferenceBetweenSample2And1) / elapsedTimeSample2And1;
                if (speedBetweenSample2And1 > accelerationThreshold) {
                    return FluxEvent.DISTURBANCE;
                }
                speedsConfirmed = true;
            }
        }
        // Speed above the threshold is MOVING only when confirmed; with three samples where the
        // second or third is invalid or not accurate, there is no confirmation and the result is
        // DISTURBANCE.
        if (speedSincePrevious > speedThreshold) {
            if (!speedsConfirmed) {
                return FluxEvent.DISTURBANCE;
            }
            return FluxEvent.MOVING;
        }
        return FluxEvent.STATIONARY;
    }

    @Override
    public StateEvent computeEvent(SensorData data, int readNum, int maxReadNum) {
        GpsFix fix = (GpsFix) data;
        // Read 1 marks a new batch; leftover samples mean the previous batch never reached its
        // last read, so they are dropped.
        if (readNum == 1 && this._samples.size() != 0) {
            log.error(this, "GPS displacement: unexpected start of sample: flushing incomplete previous sample");
            this._samples.removeAllElements();
        }
        boolean isFluxCandidate = fix.isValid();
        // A valid but filtered fix is stored with its availability flag false.
        if (isFluxCandidate && fix.isFiltered()) {
            log.info(this, "GPS displacement: SNR is low forcing GPS available to false");
            isFluxCandidate = false;
        }
        log.info(this, "GPS displacement: readNum: " + readNum + " available: " + isFluxCandidate + " accurate: " + fix.isAccepted() + " location: " + fix.getPosition());
        this._samples.addElement(new SpeedSample(isFluxCandidate, fix.isAccepted(), fix.getTime(), fix.getPosition()));
        if (readNum != maxReadNum) {
            return null;
        }
        FluxEvent result = classify();
        Enumeration elements = this._samples.elements();
        // Takes the earliest accurate sample in the batch as the next reference, not the latest;
        // if none is accurate, the old reference stays.
        while (true) {
            if (!elements.hasMoreElements()) {
                break;
            }
            SpeedSample sc = (SpeedSample) elements.nextElement();
            if (sc.isAccurate()) {
                this._lastAccurateFix = sc;
                break;
            }
        }
        this._samples.removeAllElements();
        log.info(this, "GPS displacement: FLUX event: " + result.getName());
        return result;
    }

    @Override
    public void resetState(SensorData data) {
        GpsFix fix = (GpsFix) data;
        // Clears any partial batch and makes the given fix the reference, using its accepted flag
        // for both sample flags.
        this._samples.removeAllElements();
        this._lastAccurateFix = new SpeedSample(fix.isAccepted(), fix.isAccepted(), fix.getTime(), fix.getPosition());
    }

    @Override
    public void flush() {
        // Drops a partial batch but keeps the reference.
        this._samples.removeAllElements();
    }
}
