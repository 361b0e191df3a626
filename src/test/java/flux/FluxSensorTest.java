/*
 * Robolectric tests of the FluxSensor state machine and its settings profiles. state() sums up a
 * sensor's observable state as moving, sample rate, sample size and read timeout joined by
 * slashes, and the constants give the expected string for each state. Tests feed FluxEvents
 * through process and move the paused main looper with elapse, so a state's timer fires exactly at
 * its timeout; timesOut checks the millisecond before and the moment itself. The sensor a test
 * starts is kept in a field so stop can halt it afterwards.
 */
package flux;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import acorn.core.ComponentName2;
import android.os.Looper;
import app.meltevan.TestFixes;
import java.util.concurrent.TimeUnit;
import json.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FluxSensorTest {
    // moving / sample interval / batch size / read timeout, as each state sets them
    private static final String DEMOD = "-1/10000/1/300000";
    private static final String UNKNOWN = "-1/180000/1/10000";
    /**
     * Leaves out the moving value, which tests put in front because it depends on how seeking was
     * entered: -1 from demod, 0 on resuming from disabled.
     */
    private static final String SEEKING = "10000/3/60000";
    private static final String FLUX_BEGIN = "1/10000/3/-1";
    private static final String IN_FLUX = "1/40000/3/-1";
    private static final String FLUX_END = "0/10000/3/-1";
    private static final String NO_FLUX = "0/90000/3/-1";
    private static final String FLUX_CHECK = "0/10000/3/60000";

    private FluxSensor flux;

    @Before
    public void start() {
        // Each test's application is handed to AcornManager before any sensor is built.
        AcornManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        if (this.flux != null) {
            this.flux.stop();
        }
    }

    private FluxSensor started(FluxSettings settings) {
        // The sensor is stored before start, so stop still halts it if a later step fails.
        this.flux = new FluxSensor(settings);
        this.flux.start();
        return this.flux;
    }

    private static String state(FluxSensor flux) {
        return flux.getMoving() + "/" + flux.getSampleRate() + "/" + flux.getSampleSize() + "/" + flux.getReadTimeout();
    }

    private static void elapse(long ms) {
        // Runs every main-looper task due within the next ms of shadow time, which is how state
        // timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Each timed state stays until one millisecond before its timeout and leaves on it. */
    private static void timesOut(FluxSensor flux, String before, long timeout, String after) {
        assertEquals(before, state(flux));
        elapse(timeout - 1);
        assertEquals(before, state(flux));
        elapse(1);
        assertEquals(after, state(flux));
    }

    @Test
    public void eachStateTimesOutOnItsOwnTimeout() {
        FluxSensor flux = started(new DefaultFluxSettings(new ComponentName2("test")));
        // A new sensor starts in demod, which becomes unknown after 300000 ms; unknown goes back
        // to demod after 3600000 ms.
        timesOut(flux, DEMOD, 300000, UNKNOWN);
        timesOut(flux, UNKNOWN, 3600000, DEMOD);
        // MOVING in demod enters seeking, with moving still -1; seeking falls back to unknown
        // after 120000 ms.
        flux.process(FluxEvent.MOVING, null);
        timesOut(flux, "-1/" + SEEKING, 120000, UNKNOWN);
        // From unknown, FASTSTART and then MOVING reach flux begin, which becomes in flux after
        // 60000 ms.
        flux.process(FluxEvent.FASTSTART, null);
        flux.process(FluxEvent.MOVING, null);
        timesOut(flux, FLUX_BEGIN, 60000, IN_FLUX);
        // STATIONARY moves to flux end, which settles in no flux after 300000 ms; DISTURBANCE then
        // opens flux check, which returns to no flux after 90000 ms.
        flux.process(FluxEvent.STATIONARY, null);
        timesOut(flux, FLUX_END, 300000, NO_FLUX);
        flux.process(FluxEvent.DISTURBANCE, null);
        timesOut(flux, FLUX_CHECK, 90000, NO_FLUX);
        // in flux and no flux have no timer of their own
        elapse(3600000);
        assertEquals(NO_FLUX, state(flux));
    }

    @Test
    public void leavingAStateCancelsItsTimerAndUnknownEventsAreIgnored() {
        FluxSensor flux = started(new DefaultFluxSettings(new ComponentName2("test")));
        // Two MOVING events from demod reach flux begin, whose timer is due 60000 ms later.
        flux.process(FluxEvent.MOVING, null);
        flux.process(FluxEvent.MOVING, null);
        elapse(30000);
        // DISTURBANCE 30000 ms into flux begin moves to flux end.
        flux.process(FluxEvent.DISTURBANCE, null);
        assertEquals(FLUX_END, state(flux));
        // Back in flux begin at 30000 ms, with 59999 ms more elapsed: the first timer would have
        // fired at 60000, so still being in flux begin shows it was cancelled and the new one
        // restarted.
        flux.process(FluxEvent.MOVING, null);
        elapse(59999);
        assertEquals(FLUX_BEGIN, state(flux));
        // GPS_AVAILABLE changes nothing here, and the restarted timer fires on its own 60000 ms.
        flux.process(FluxEvent.GPS_AVAILABLE, null);
        elapse(1);
        assertEquals(IN_FLUX, state(flux));
        flux.disable();
        assertEquals("disabling settles the machine", FLUX_END, state(flux));
        // While disabled, MOVING and 300000 ms, which is flux end's own timeout, leave the state
        // unchanged.
        flux.process(FluxEvent.MOVING, null);
        elapse(300000);
        assertEquals(FLUX_END, state(flux));
        flux.resumeFromDisabled();
        assertEquals("0/" + SEEKING, state(flux));
    }

    @Test
    public void speedAboveTheThresholdIsMovingAndAtItStationary() {
        FluxSensor flux = started(new DefaultFluxSettings(new ComponentName2("test")));
        SpeedFluxDetector detector = new SpeedFluxDetector(flux);
        // A batch's event is the one for its last fix: speeds above 5.0 give MOVING, speeds of
        // exactly 5.0 give STATIONARY, and a batch holding a NaN speed gives DISTURBANCE.
        assertEquals(FluxEvent.MOVING, batch(detector, 5.1f, 5.1f, 0f));
        assertEquals(FluxEvent.STATIONARY, batch(detector, 5.0f, 5.0f, 9f));
        assertEquals(FluxEvent.DISTURBANCE, batch(detector, 5.0f, 9f, Float.NaN, 9f));
    }

    private static Object batch(EventEngine detector, float... speeds) {
        Object event = null;
        for (int i = 0; i < speeds.length; i++) {
            // Each fix is 1000 ms after the one before, and computeEvent is told its 1-based
            // position and the batch size.
            event = detector.computeEvent(TestFixes.fix(1000L * i, 49.0, speeds[i]), i + 1, speeds.length);
        }
        return event;
    }

    @Test
    public void profilesDifferInIntervalsBatchesAndTheCheckTimeout() {
        // The default and balanced profiles match in flux begin, while the aggressive one samples
        // every 5000 ms, one at a time.
        assertEquals(FLUX_BEGIN, stateIn(new DefaultFluxSettings(new ComponentName2("test"))));
        // Each stop halts the sensor in the field before stateIn replaces it with the next
        // profile's.
        this.flux.stop();
        assertEquals(FLUX_BEGIN, stateIn(new BalancedSettings(new ComponentName2("test"))));
        this.flux.stop();
        assertEquals("1/5000/1/-1", stateIn(new AggressiveSettings(new ComponentName2("test"))));
        // STATIONARY, NOFLUX_TIMER and DISTURBANCE take the aggressive profile into flux check,
        // which leaves after 5000 ms, not the default 90000.
        this.flux.process(FluxEvent.STATIONARY, null);
        this.flux.process(FluxEvent.NOFLUX_TIMER, null);
        this.flux.process(FluxEvent.DISTURBANCE, null);
        timesOut(this.flux, "0/5000/1/60000", 5000, "0/5000/1/-1");
        this.flux.stop();

        // a loaded section for this component overrides the profile, others are ignored
        FluxSensor flux = started(new AggressiveSettings(new ComponentName2("test")));
        // Only the test section applies: sr b 7000 and ss b 2 replace the sample rate and size,
        // and the other section is ignored.
        flux.applyConfig(new JsonObject("{\"other\":{\"sr\":{\"b\":1}},\"test\":{\"sr\":{\"b\":7000},\"ss\":{\"b\":2}}}"));
        flux.process(FluxEvent.MOVING, null);
        flux.process(FluxEvent.MOVING, null);
        assertEquals("1/7000/2/-1", state(flux));
    }

    private String stateIn(FluxSettings settings) {
        // Two MOVING events take a new sensor from demod to flux begin.
        FluxSensor flux = started(settings);
        flux.process(FluxEvent.MOVING, null);
        flux.process(FluxEvent.MOVING, null);
        return state(flux);
    }
}
