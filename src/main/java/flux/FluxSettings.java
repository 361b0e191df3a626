/*
 * Holds flux tuning parameters as flat fields. The constructor unpacks five config objects through
 * the set methods, each to* method packs fields back into a fresh config, and the package-private
 * getters feed the phase classes' enter methods. A getter's result is the field it reads, and for
 * several getters that field's name differs from the getter's own name. Later calls to a set
 * method replace a whole group of fields.
 */
package flux;

import acorn.core.ComponentName2;

public abstract class FluxSettings {
    /**
     * Written only by setIntervals, from A to F in order. Several getters read a different letter:
     * A and C read F, E reads C, G reads E, and getNoFluxCountB reads A.
     */
    private long fluxIntervalA;
    private long fluxIntervalB;
    private long fluxIntervalC;
    private long fluxIntervalD;
    private long fluxIntervalE;
    private long fluxIntervalF;
    private long seekTimeout;
    private long gpsDemodTimeout;
    private long noFluxTimeout;
    private long influxTimeout;
    private long fluxBeginTimeout;
    private long fluxEndTimeout;
    private float speedThreshold;
    /**
     * Has no getter, so it leaves the class only through toSpeedThresholds.
     */
    private float accuracyThreshold;
    private int accelerationThreshold;
    /**
     * startCountA to startCountG hold the CountConfig limits in order. getStartCountA reads E,
     * getStartCountE2 reads F, and getStartCountE3 reads A.
     */
    private int startCountA;
    private int startCountB;
    private int startCountC;
    private int startCountD;
    private int startCountE;
    private int startCountF;
    private int startCountG;
    /**
     * startCount to fluxEndCount hold the SampleCountConfig values in order; both getSeekLimit and
     * getSeekCount return seekCount.
     */
    private int startCount;
    private int seekCount;
    private int gpsCount;
    private int influxCount;
    private int noFluxCount;
    private int fluxBeginCount;
    private int fluxEndCount;
    /**
     * The only final field; every other value can be replaced through a set method.
     */
    private final ComponentName2 source;

    /**
     * The set calls write disjoint field groups, so their order has no effect. A null config makes
     * its set method throw NullPointerException on the first field read.
     */
    protected FluxSettings(ComponentName2 source, TimeoutConfig timeouts, IntervalConfig intervals, SpeedThresholds thresholds, CountConfig counts, SampleCountConfig sampleCounts) {
        this.source = source;
        this.setTimeouts(timeouts);
        this.setIntervals(intervals);
        this.setThresholds(thresholds);
        this.setCounts(counts);
        this.setSampleCounts(sampleCounts);
    }

    /**
     * Rebuilds the config by position, so it returns whatever setCounts last received. The same
     * holds for every to* method, including toTimeoutConfig, whose field order mirrors the shift
     * in setTimeouts.
     */
    CountConfig toCountConfig() {
        return new CountConfig(this.startCountA, this.startCountB, this.startCountC, this.startCountD, this.startCountE, this.startCountF, this.startCountG);
    }

    SpeedThresholds toSpeedThresholds() {
        return new SpeedThresholds(this.speedThreshold, this.accuracyThreshold, this.accelerationThreshold);
    }

    IntervalConfig toIntervalConfig() {
        return new IntervalConfig(this.fluxIntervalA, this.fluxIntervalB, this.fluxIntervalC, this.fluxIntervalD, this.fluxIntervalE, this.fluxIntervalF);
    }

    TimeoutConfig toTimeoutConfig() {
        return new TimeoutConfig(this.seekTimeout, this.gpsDemodTimeout, this.noFluxTimeout, this.influxTimeout, this.fluxBeginTimeout, this.fluxEndTimeout);
    }

    SampleCountConfig toSampleCountConfig() {
        return new SampleCountConfig(this.startCount, this.seekCount, this.gpsCount, this.influxCount, this.noFluxCount, this.fluxBeginCount, this.fluxEndCount);
    }

    void setIntervals(IntervalConfig config) {
        this.fluxIntervalA = config.fluxIntervalMsA;
        this.fluxIntervalB = config.fluxIntervalMsB;
        this.fluxIntervalC = config.fluxIntervalMsC;
        this.fluxIntervalD = config.fluxIntervalMsD;
        this.fluxIntervalE = config.fluxIntervalMsE;
        this.fluxIntervalF = config.fluxIntervalMsF;
    }

    void setThresholds(SpeedThresholds config) {
        this.speedThreshold = config.speedLimit;
        this.accuracyThreshold = config.accuracyLimit;
        this.accelerationThreshold = config.accelerationLimit;
    }

    /**
     * From fluxTimeoutMs on, each input lands in a field named one slot later. With the defaults
     * (300000, 3600000, 120000, 60000, 300000, 90000), noFluxTimeout is 120000, influxTimeout is
     * 60000, fluxBeginTimeout is 300000 and fluxEndTimeout is 90000.
     */
    void setTimeouts(TimeoutConfig config) {
        this.seekTimeout = config.seekTimeoutMs;
        this.gpsDemodTimeout = config.gpsDemodTimeoutMs;
        this.noFluxTimeout = config.fluxTimeoutMs;
        this.influxTimeout = config.noFluxTimeoutMs;
        this.fluxBeginTimeout = config.influxTimeoutMs;
        this.fluxEndTimeout = config.fluxBeginTimeoutMs;
    }

    void setCounts(CountConfig config) {
        this.startCountA = config.startCountLimit;
        this.startCountB = config.seekCountLimit;
        this.startCountC = config.gpsCountLimit;
        this.startCountD = config.influxCountLimit;
        this.startCountE = config.noFluxCountLimit;
        this.startCountF = config.fluxBeginCountLimit;
        this.startCountG = config.fluxEndCountLimit;
    }

    void setSampleCounts(SampleCountConfig config) {
        this.startCount = config.startCount;
        this.seekCount = config.seekCount;
        this.gpsCount = config.gpsCount;
        this.influxCount = config.influxCount;
        this.noFluxCount = config.noFluxCount;
        this.fluxBeginCount = config.fluxBeginCount;
        this.fluxEndCount = config.fluxEndCount;
    }

    ComponentName2 getSource() {
        return this.source;
    }

    int getAccelerationThreshold() {
        return this.accelerationThreshold;
    }

    float getSpeedThreshold() {
        return this.speedThreshold;
    }

    /**
     * Reads seekTimeout, which is 300000 by default; GpsDemodState enters with it.
     */
    long getGpsDemodTimeout() {
        return this.seekTimeout;
    }

    /**
     * Reads influxTimeout, which holds noFluxTimeoutMs: 60000 by default, used by FluxBeginState.
     */
    long getSeekTimeout() {
        return this.influxTimeout;
    }

    /**
     * Reads noFluxTimeout, which holds fluxTimeoutMs: 120000 by default, used by SeekingState.
     */
    long getNoFluxTimeout() {
        return this.noFluxTimeout;
    }

    /**
     * Reads gpsDemodTimeout: 3600000 by default, used by UnknownState.
     */
    long getInfluxTimeout() {
        return this.gpsDemodTimeout;
    }

    /**
     * Reads fluxEndTimeout, which holds fluxBeginTimeoutMs: 90000 by default, used by
     * FluxCheckState.
     */
    long getFluxBeginTimeout() {
        return this.fluxEndTimeout;
    }

    /**
     * Reads fluxBeginTimeout, which holds influxTimeoutMs: 300000 by default, used by
     * FluxEndState.
     */
    long getFluxEndTimeout() {
        return this.fluxBeginTimeout;
    }

    /**
     * Reads fluxIntervalF, as getFluxIntervalC and getFluxIntervalF also do; all three give 10000
     * by default.
     */
    long getFluxIntervalA() {
        return this.fluxIntervalF;
    }

    long getFluxIntervalB() {
        return this.fluxIntervalB;
    }

    long getFluxIntervalC() {
        return this.fluxIntervalF;
    }

    long getFluxIntervalD() {
        return this.fluxIntervalD;
    }

    /**
     * Reads fluxIntervalC: 40000 by default, the interval InFluxState stores.
     */
    long getFluxIntervalE() {
        return this.fluxIntervalC;
    }

    long getFluxIntervalF() {
        return this.fluxIntervalF;
    }

    /**
     * Returns fluxIntervalA as a long: 180000 by default, which UnknownState stores as its
     * interval.
     */
    long getNoFluxCountB() {
        return this.fluxIntervalA;
    }

    /**
     * Reads fluxIntervalE: 90000 by default, used by NoFluxState.
     */
    long getFluxIntervalG() {
        return this.fluxIntervalE;
    }

    /**
     * Reads startCountE, the noFluxCountLimit: -1 by default, used by NoFluxState.
     */
    int getStartCountA() {
        return this.startCountE;
    }

    /**
     * Reads startCountF, the same field as getStartCountF: 60000 by default.
     */
    int getStartCountE2() {
        return this.startCountF;
    }

    int getStartCountB() {
        return this.startCountB;
    }

    int getStartCountC() {
        return this.startCountC;
    }

    int getStartCountD() {
        return this.startCountD;
    }

    int getStartCountF() {
        return this.startCountF;
    }

    int getStartCountG() {
        return this.startCountG;
    }

    /**
     * Reads startCountA, the startCountLimit: 10000 by default, used by UnknownState.
     */
    int getStartCountE3() {
        return this.startCountA;
    }

    int getStartCount() {
        return this.startCount;
    }

    int getSeekLimit() {
        return this.seekCount;
    }

    int getSeekCount() {
        return this.seekCount;
    }

    int getGpsCount() {
        return this.gpsCount;
    }

    int getInfluxCount() {
        return this.influxCount;
    }

    int getNoFluxCount() {
        return this.noFluxCount;
    }

    int getFluxBeginCount() {
        return this.fluxBeginCount;
    }

    int getFluxEndCount() {
        return this.fluxEndCount;
    }

    /**
     * Carries the seven sample counts in the order setSampleCounts copies them. Its fields are
     * package-private, so only flux code reads them.
     */
    public static class SampleCountConfig {
        int startCount;
        int seekCount;
        int gpsCount;
        int influxCount;
        int noFluxCount;
        int fluxBeginCount;
        int fluxEndCount;

        public SampleCountConfig(int startCount, int seekCount, int gpsCount, int influxCount, int noFluxCount, int fluxBeginCount, int fluxEndCount) {
            this.startCount = startCount;
            this.seekCount = seekCount;
            this.gpsCount = gpsCount;
            this.influxCount = influxCount;
            this.noFluxCount = noFluxCount;
            this.fluxBeginCount = fluxBeginCount;
            this.fluxEndCount = fluxEndCount;
        }
    }

    /**
     * Carries the seven count limits; setCounts copies them to startCountA to startCountG in
     * order.
     */
    public static class CountConfig {
        int startCountLimit;
        int seekCountLimit;
        int gpsCountLimit;
        int influxCountLimit;
        int noFluxCountLimit;
        int fluxBeginCountLimit;
        int fluxEndCountLimit;

        public CountConfig(int startCountLimit, int seekCountLimit, int gpsCountLimit, int influxCountLimit, int noFluxCountLimit, int fluxBeginCountLimit, int fluxEndCountLimit) {
            this.startCountLimit = startCountLimit;
            this.seekCountLimit = seekCountLimit;
            this.gpsCountLimit = gpsCountLimit;
            this.influxCountLimit = influxCountLimit;
            this.noFluxCountLimit = noFluxCountLimit;
            this.fluxBeginCountLimit = fluxBeginCountLimit;
            this.fluxEndCountLimit = fluxEndCountLimit;
        }
    }

    /**
     * Has a package-private constructor, so only flux code builds one; its fields are public and
     * can be reassigned.
     */
    public static class SpeedThresholds {
        public float speedLimit;
        public float accuracyLimit;
        public int accelerationLimit;

        SpeedThresholds(float speedLimit, float accuracyLimit, int accelerationLimit) {
            this.speedLimit = speedLimit;
            this.accuracyLimit = accuracyLimit;
            this.accelerationLimit = accelerationLimit;
        }
    }

    public static class IntervalConfig {
        public long fluxIntervalMsA;
        public long fluxIntervalMsB;
        public long fluxIntervalMsC;
        public long fluxIntervalMsD;
        public long fluxIntervalMsE;
        public long fluxIntervalMsF;

        IntervalConfig(long fluxIntervalMsA, long fluxIntervalMsB, long fluxIntervalMsC, long fluxIntervalMsD, long fluxIntervalMsE, long fluxIntervalMsF) {
            this.fluxIntervalMsA = fluxIntervalMsA;
            this.fluxIntervalMsB = fluxIntervalMsB;
            this.fluxIntervalMsC = fluxIntervalMsC;
            this.fluxIntervalMsD = fluxIntervalMsD;
            this.fluxIntervalMsE = fluxIntervalMsE;
            this.fluxIntervalMsF = fluxIntervalMsF;
        }
    }

    /**
     * Holds six timeouts. setTimeouts stores the last four in differently named fields, so the
     * getters' results follow that mapping.
     */
    public static class TimeoutConfig {
        public long seekTimeoutMs;
        public long gpsDemodTimeoutMs;
        public long fluxTimeoutMs;
        public long noFluxTimeoutMs;
        public long influxTimeoutMs;
        public long fluxBeginTimeoutMs;

        TimeoutConfig(long seekTimeoutMs, long gpsDemodTimeoutMs, long fluxTimeoutMs, long noFluxTimeoutMs, long influxTimeoutMs, long fluxBeginTimeoutMs) {
            this.seekTimeoutMs = seekTimeoutMs;
            this.gpsDemodTimeoutMs = gpsDemodTimeoutMs;
            this.fluxTimeoutMs = fluxTimeoutMs;
            this.noFluxTimeoutMs = noFluxTimeoutMs;
            this.influxTimeoutMs = influxTimeoutMs;
            this.fluxBeginTimeoutMs = fluxBeginTimeoutMs;
        }
    }
}
