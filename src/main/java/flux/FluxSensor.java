/*
 * State machine that tracks whether the device is in flux from the classifier events fed through
 * process. The constructor builds eight states, wires their timeouts from the effective settings
 * and their transitions, and chooses the GPS demod state to start in. start registers four
 * persisted keys and installs that initial state, and stop unregisters them. Two settings objects
 * compete for use: the active settings given at construction or by swapSettings, and a balanced
 * profile that applyConfig patches from JSON and selects only when a matching non-empty section is
 * found. While suspended, every event gets idle.
 */
package flux;

import app.defect.AppLogger;
import app.defect.Subsystem;
import json.JsonException;
import json.JsonObject;
import app.registry.ConfigValue;
import app.registry.RegistryListener;
import statemachine.State;
import statemachine.StateEvent;
import statemachine.StateMachine;
import statemachine.StateResult;

import java.util.Enumeration;

public class FluxSensor extends StateMachine {
    /**
     * Settings from the caller or from swapSettings; in effect whenever no config section is
     * loaded.
     */
    private FluxSettings activeSettings;
    /**
     * Profile that applyConfig overwrites field by field; it starts from BalancedSettings values
     * under the caller's source component.
     */
    private BalancedSettings balancedSettings;
    /**
     * True after applyConfig found a non-empty matching section; while it is true, swapSettings
     * leaves effectiveSettings alone.
     */
    private boolean configLoaded;
    /**
     * What detectors read at classification time through getEffectiveSettings;
     * GpsDisplacementEngine reads its speed and acceleration thresholds from it.
     */
    private FluxSettings effectiveSettings;
    private FluxStateBase initialState;
    /**
     * Set by disable, cleared by resumeFromDisabled, and checked by process.
     */
    private boolean suspended;

    /**
     * Every state has a RELOAD_STATE self-transition and a FASTSTART edge to seeking, so
     * reloadState and resumeFromDisabled work from any state. The timeout values come from
     * effectiveSettings as it is at construction; this is the only place they are read, so later
     * swaps or applyConfig calls do not change them.
     */
    private void buildStateMachine() {
        State stateUnknown = new UnknownState(this);
        State stateSeeking = new SeekingState(this);
        GpsDemodState stateGpsDemod = new GpsDemodState(this);
        State stateFluxBegin = new FluxBeginState(this);
        State stateInFlux = new InFluxState(this);
        State stateFluxEnd = new FluxEndState(this);
        State stateNoFlux = new NoFluxState(this);
        State stateFluxCheck = new FluxCheckState(this);
        // Demod, not unknown, is the starting state; if its END_DEMOD timer fires before a result
        // arrives, it moves to unknown.
        this.initialState = stateGpsDemod;
        // Each state's timer event has a matching transition below; e.g. unknown uses START_DEMOD
        // with the influx timeout and returns to demod on it.
        stateUnknown.setTimeout(FluxEvent.START_DEMOD, this.effectiveSettings.getInfluxTimeout());
        stateSeeking.setTimeout(FluxEvent.SEEKING_TIMER, this.effectiveSettings.getNoFluxTimeout());
        stateGpsDemod.setTimeout(FluxEvent.END_DEMOD, this.effectiveSettings.getGpsDemodTimeout());
        stateFluxBegin.setTimeout(FluxEvent.INFLUX_TIMER, this.effectiveSettings.getSeekTimeout());
        stateFluxEnd.setTimeout(FluxEvent.NOFLUX_TIMER, this.effectiveSettings.getFluxEndTimeout());
        stateFluxCheck.setTimeout(FluxEvent.CHECKING_TIMER, this.effectiveSettings.getFluxBeginTimeout());
        // Any of the three classifier results takes unknown to seeking; the two-event form also
        // names GPS_AVAILABLE for each.
        stateUnknown.addTransitions(FluxEvent.STATIONARY, FluxEvent.GPS_AVAILABLE, stateSeeking);
        stateUnknown.addTransitions(FluxEvent.DISTURBANCE, FluxEvent.GPS_AVAILABLE, stateSeeking);
        stateUnknown.addTransitions(FluxEvent.MOVING, FluxEvent.GPS_AVAILABLE, stateSeeking);
        stateUnknown.addTransition(FluxEvent.START_DEMOD, stateGpsDemod);
        stateUnknown.addTransition(FluxEvent.FASTSTART, stateSeeking);
        stateUnknown.addTransition(FluxEvent.RELOAD_STATE, stateUnknown);
        stateGpsDemod.addTransition(FluxEvent.END_DEMOD, stateUnknown);
        // Likewise any classifier result ends demod and goes to seeking, paired with
        // DEMOD_COMPLETE.
        stateGpsDemod.addTransitions(FluxEvent.DISTURBANCE, FluxEvent.DEMOD_COMPLETE, stateSeeking);
        stateGpsDemod.addTransitions(FluxEvent.STATIONARY, FluxEvent.DEMOD_COMPLETE, stateSeeking);
        stateGpsDemod.addTransitions(FluxEvent.MOVING, FluxEvent.DEMOD_COMPLETE, stateSeeking);
        stateGpsDemod.addTransition(FluxEvent.FASTSTART, stateSeeking);
        stateGpsDemod.addTransition(FluxEvent.RELOAD_STATE, stateGpsDemod);
        // From seeking, the first STATIONARY or MOVING picks flux end or flux begin; DISTURBANCE
        // has no edge from seeking.
        stateSeeking.addTransition(FluxEvent.STATIONARY, stateFluxEnd);
        stateSeeking.addTransition(FluxEvent.MOVING, stateFluxBegin);
        stateSeeking.addTransition(FluxEvent.SEEKING_TIMER, stateUnknown);
        stateSeeking.addTransition(FluxEvent.FASTSTART, stateSeeking);
        stateSeeking.addTransition(FluxEvent.RELOAD_STATE, stateSeeking);
        // In flux begin, NO_GPS, DISTURBANCE or STATIONARY drop to flux end, and the only edge to
        // in-flux is the INFLUX_TIMER.
        stateFluxBegin.addTransition(FluxEvent.NO_GPS, stateFluxEnd);
        stateFluxBegin.addTransition(FluxEvent.DISTURBANCE, stateFluxEnd);
        stateFluxBegin.addTransition(FluxEvent.STATIONARY, stateFluxEnd);
        stateFluxBegin.addTransition(FluxEvent.INFLUX_TIMER, stateInFlux);
        stateFluxBegin.addTransition(FluxEvent.FASTSTART, stateSeeking);
        stateFluxBegin.addTransition(FluxEvent.RELOAD_STATE, stateFluxBegin);
        stateInFlux.addTransition(FluxEvent.NO_GPS, stateFluxEnd);
        stateInFlux.addTransition(FluxEvent.STATIONARY, stateFluxEnd);
        // In flux, a DISTURBANCE steps back to flux begin instead of ending flux.
        stateInFlux.addTransition(FluxEvent.DISTURBANCE, stateFluxBegin);
        stateInFlux.addTransition(FluxEvent.FASTSTART, stateSeeking);
        stateInFlux.addTransition(FluxEvent.RELOAD_STATE, stateInFlux);
        stateFluxEnd.addTransition(FluxEvent.NO_GPS, stateSeeking);
        stateFluxEnd.addTransition(FluxEvent.MOVING, stateFluxBegin);
        // Flux end reaches no-flux only when its NOFLUX_TIMER fires; MOVING before that goes back
        // to flux begin.
        stateFluxEnd.addTransition(FluxEvent.NOFLUX_TIMER, stateNoFlux);
        stateFluxEnd.addTransition(FluxEvent.FASTSTART, stateSeeking);
        stateFluxEnd.addTransition(FluxEvent.RELOAD_STATE, stateFluxEnd);
        stateNoFlux.addTransition(FluxEvent.NO_GPS, stateSeeking);
        stateNoFlux.addTransition(FluxEvent.MOVING, stateFluxBegin);
        // In no-flux, a DISTURBANCE opens a check; the check returns to no-flux on STATIONARY or
        // its CHECKING_TIMER, and only MOVING leads on to flux begin.
        stateNoFlux.addTransition(FluxEvent.DISTURBANCE, stateFluxCheck);
        stateNoFlux.addTransition(FluxEvent.FASTSTART, stateSeeking);
        stateNoFlux.addTransition(FluxEvent.RELOAD_STATE, stateNoFlux);
        stateFluxCheck.addTransition(FluxEvent.STATIONARY, stateNoFlux);
        stateFluxCheck.addTransition(FluxEvent.MOVING, stateFluxBegin);
        stateFluxCheck.addTransition(FluxEvent.CHECKING_TIMER, stateNoFlux);
        stateFluxCheck.addTransition(FluxEvent.FASTSTART, stateSeeking);
        stateFluxCheck.addTransition(FluxEvent.RELOAD_STATE, stateFluxCheck);
    }

    /**
     * effectiveSettings must be set before buildStateMachine, which reads the timeouts from it.
     * The balanced profile takes the caller's source so applyConfig can match its suffix against
     * config keys.
     */
    public FluxSensor(FluxSettings settings) {
        super("FLUX", new AppLogger(Subsystem.ALGORITHM));
        this.activeSettings = settings;
        this.balancedSettings = new BalancedSettings(settings.getSource());
        this.effectiveSettings = settings;
        buildStateMachine();
    }

    public void saveMoving(RegistryListener listener) {
        save("moving", listener);
    }

    public void loadMoving(RegistryListener listener) {
        load("moving", listener);
    }

    /**
     * Registers the same four keys that stop unregisters, then installs the state chosen in
     * buildStateMachine.
     */
    public void start() {
        register("sampleRate");
        register("readTimeout");
        register("sampleSize");
        register("moving");
        super.setInitialState(this.initialState);
        this.log.info(this, "FLUX initialised");
    }

    public int getReadTimeout() {
        // Gives -1 when lookup finds nothing, so callers can tell a missing value from a stored
        // one.
        ConfigValue value = lookup("readTimeout");
        if (value != null) {
            return value.getIntValue();
        }
        return -1;
    }

    void saveReadTimeout(int readTimeout) {
        saveValue("readTimeout", new ConfigValue(readTimeout));
    }

    public long getSampleRate() {
        // Defaults to 5000 when no value is stored.
        ConfigValue value = lookup("sampleRate");
        if (value != null) {
            return value.getLongValue();
        }
        return 5000L;
    }

    void saveSampleRate(long sampleRate) {
        saveValue("sampleRate", new ConfigValue(sampleRate));
    }

    public int getSampleSize() {
        // Defaults to one sample per read when no value is stored.
        ConfigValue size = lookup("sampleSize");
        if (size != null) {
            return size.getIntValue();
        }
        return 1;
    }

    void saveSampleSize(int sampleSize) {
        saveValue("sampleSize", new ConfigValue(sampleSize));
    }

    void saveMovingFlag(int moving) {
        saveValue("moving", new ConfigValue(moving));
    }

    public int getMoving() {
        // Gives -1 when no moving flag is stored.
        ConfigValue state = lookup("moving");
        if (state != null) {
            return state.getIntValue();
        }
        return -1;
    }

    /**
     * Returns the previous active settings. The new ones take effect at once only when no config
     * section is loaded; otherwise they wait until applyConfig finds no matching section. E.g.
     * after a successful applyConfig, swapping in AggressiveSettings still leaves
     * getEffectiveSettings returning the balanced profile.
     */
    public FluxSettings swapSettings(FluxSettings settings) {
        FluxSettings s = this.activeSettings;
        this.activeSettings = settings;
        if (!this.configLoaded) {
            this.effectiveSettings = settings;
        }
        return s;
    }

    public FluxSettings getEffectiveSettings() {
        return this.effectiveSettings;
    }

    public void disable() {
        // STATIONARY is processed before suspended is set, so the machine settles first.
        process(FluxEvent.STATIONARY, null);
        this.suspended = true;
    }

    /**
     * Clears the flag first so FASTSTART gets through process; every state has a FASTSTART edge to
     * seeking, so seeking restarts from wherever the machine stopped.
     */
    public void resumeFromDisabled() {
        this.suspended = false;
        process(FluxEvent.FASTSTART, null);
    }

    @Override
    public void stop() {
        super.stop();
        unregister("moving");
        unregister("sampleRate");
        unregister("readTimeout");
        unregister("sampleSize");
        this.log.info(this, "FLUX finished");
    }

    @Override
    public StateResult process(StateEvent event, Object message) {
        // While suspended, the event is dropped, not stored: idle is returned and super.process
        // never sees it.
        if (!this.suspended) {
            return super.process(event, message);
        }
        return super.idle();
    }

    public void reloadState() {
        // Every state maps RELOAD_STATE to itself, so the current state is re-entered without
        // moving.
        process(FluxEvent.RELOAD_STATE, null);
    }

    // Applies the section matching this component's suffix to the balanced settings;
    // those settings take effect only if that section is non-empty.
    public void applyConfig(JsonObject config) {
        // Only the last matching key decides loaded. If decoding fails partway, earlier setters
        // have already changed balancedSettings and loaded keeps its value, so a partly patched
        // profile can still be selected.
        boolean loaded = false;
        try {
            Enumeration keys = config.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Keys other than this component's suffix are ignored; e.g. a config holding only
                // key "x" when the suffix is "y" leaves loaded false and brings back the active
                // settings.
                if (!key.equals(this.balancedSettings.getSource().getSuffix())) {
                    continue;
                }
                JsonObject section = config.get(key);
                // An empty section still matches but sets loaded false, so the active settings
                // return and no subsection is applied.
                if (section.size() != 0) {
                    loaded = true;
                } else {
                    loaded = false;
                }
                // Each subsection starts from the balanced profile's current values through its
                // to...Config getter and overwrites only the keys present, so missing keys keep
                // earlier values, including values patched by a previous call.
                JsonObject timeoutSection = section.optObject("tt");
                if (timeoutSection != null) {
                    FluxSettings.TimeoutConfig timeouts = this.balancedSettings.toTimeoutConfig();
                    // tt keys: d seek, u GPS demod, s flux begin, b no-flux, e influx, f flux
                    // timeout.
                    if (timeoutSection.has("d")) {
                        timeouts.seekTimeoutMs = timeoutSection.getLong("d");
                    }
                    if (timeoutSection.has("u")) {
                        timeouts.gpsDemodTimeoutMs = timeoutSection.getLong("u");
                    }
                    if (timeoutSection.has("s")) {
                        timeouts.fluxBeginTimeoutMs = timeoutSection.getLong("s");
                    }
                    if (timeoutSection.has("b")) {
                        timeouts.noFluxTimeoutMs = timeoutSection.getLong("b");
                    }
                    if (timeoutSection.has("e")) {
                        timeouts.influxTimeoutMs = timeoutSection.getLong("e");
                    }
                    if (timeoutSection.has("f")) {
                        timeouts.fluxTimeoutMs = timeoutSection.getLong("f");
                    }
                    this.balancedSettings.setTimeouts(timeouts);
                }
                JsonObject intervalSection = section.optObject("sr");
                if (intervalSection != null) {
                    FluxSettings.IntervalConfig intervals = this.balancedSettings.toIntervalConfig();
                    // sr keys u, b, i, e, n, s fill interval slots A to F in that order.
                    if (intervalSection.has("u")) {
                        intervals.fluxIntervalMsA = intervalSection.getLong("u");
                    }
                    if (intervalSection.has("b")) {
                        intervals.fluxIntervalMsB = intervalSection.getLong("b");
                    }
                    if (intervalSection.has("i")) {
                        intervals.fluxIntervalMsC = intervalSection.getLong("i");
                    }
                    if (intervalSection.has("e")) {
                        intervals.fluxIntervalMsD = intervalSection.getLong("e");
                    }
                    if (intervalSection.has("n")) {
                        intervals.fluxIntervalMsE = intervalSection.getLong("n");
                    }
                    if (intervalSection.has("s")) {
                        intervals.fluxIntervalMsF = intervalSection.getLong("s");
                    }
                    this.balancedSettings.setIntervals(intervals);
                }
                JsonObject countSection = section.optObject("rt");
                if (countSection != null) {
                    FluxSettings.CountConfig counts = this.balancedSettings.toCountConfig();
                    // rt keys u, b, i, e, n, s, d set the start, seek, GPS, influx, no-flux,
                    // flux-begin and flux-end count limits.
                    if (countSection.has("u")) {
                        counts.startCountLimit = countSection.getInt("u");
                    }
                    if (countSection.has("b")) {
                        counts.seekCountLimit = countSection.getInt("b");
                    }
                    if (countSection.has("i")) {
                        counts.gpsCountLimit = countSection.getInt("i");
                    }
                    if (countSection.has("e")) {
                        counts.influxCountLimit = countSection.getInt("e");
                    }
                    if (countSection.has("n")) {
                        counts.noFluxCountLimit = countSection.getInt("n");
                    }
                    if (countSection.has("s")) {
                        counts.fluxBeginCountLimit = countSection.getInt("s");
                    }
                    if (countSection.has("d")) {
                        counts.fluxEndCountLimit = countSection.getInt("d");
                    }
                    this.balancedSettings.setCounts(counts);
                }
                JsonObject thresholdSection = section.optObject("ft");
                if (thresholdSection != null) {
                    FluxSettings.SpeedThresholds thresholds = this.balancedSettings.toSpeedThresholds();
                    // zt and vt are read as doubles and narrowed to float for the accuracy and
                    // speed limits; at is read as an integer acceleration limit.
                    if (thresholdSection.has("zt")) {
                        thresholds.accuracyLimit = (float) thresholdSection.getDouble("zt");
                    }
                    if (thresholdSection.has("vt")) {
                        thresholds.speedLimit = (float) thresholdSection.getDouble("vt");
                    }
                    if (thresholdSection.has("at")) {
                        thresholds.accelerationLimit = thresholdSection.getInteger("at");
                    }
                    this.balancedSettings.setThresholds(thresholds);
                }
                JsonObject sampleCountSection = section.optObject("ss");
                if (sampleCountSection != null) {
                    FluxSettings.SampleCountConfig sampleCounts = this.balancedSettings.toSampleCountConfig();
                    // ss keys use the same letters as rt in a different order: u start, s flux
                    // begin, d flux end, b seek, i GPS, e influx, n no-flux.
                    if (sampleCountSection.has("u")) {
                        sampleCounts.startCount = sampleCountSection.getInt("u");
                    }
                    if (sampleCountSection.has("s")) {
                        sampleCounts.fluxBeginCount = sampleCountSection.getInt("s");
                    }
                    if (sampleCountSection.has("d")) {
                        sampleCounts.fluxEndCount = sampleCountSection.getInt("d");
                    }
                    if (sampleCountSection.has("b")) {
                        sampleCounts.seekCount = sampleCountSection.getInt("b");
                    }
                    if (sampleCountSection.has("i")) {
                        sampleCounts.gpsCount = sampleCountSection.getInt("i");
                    }
                    if (sampleCountSection.has("e")) {
                        sampleCounts.influxCount = sampleCountSection.getInt("e");
                    }
                    if (sampleCountSection.has("n")) {
                        sampleCounts.noFluxCount = sampleCountSection.getInt("n");
                    }
                    this.balancedSettings.setSampleCounts(sampleCounts);
                }
            }
        } catch (JsonException e) {
            // Only JsonException is caught, and the method still goes on to choose the settings
            // below.
            this.log.error(this, "unable to decode flux configuration: " + config.toString());
        }
        // Settings read later through getEffectiveSettings see the change; state timeouts wired in
        // the constructor do not.
        this.configLoaded = loaded;
        if (!loaded) {
            this.effectiveSettings = this.activeSettings;
        } else {
            this.effectiveSettings = this.balancedSettings;
        }
    }
}
