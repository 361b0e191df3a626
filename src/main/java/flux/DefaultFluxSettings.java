/*
 * Supplies the stock tuning values for FluxSettings. Five shared static config objects go to the
 * base constructor, which copies their fields into each instance, so later set calls on one
 * instance leave these shared objects untouched.
 */
package flux;

import acorn.core.ComponentName2;

public class DefaultFluxSettings extends FluxSettings {
    private static TimeoutConfig defaultTimeouts = new TimeoutConfig(300000L, 3600000L, 120000L, 60000L, 300000L, 90000L);
    private static IntervalConfig defaultIntervals = new IntervalConfig(180000L, 10000L, 40000L, 10000L, 90000L, 10000L);
    private static SpeedThresholds defaultSpeedThresholds = new SpeedThresholds(5.0F, 0.5F, 6);
    private static CountConfig defaultCounts = new CountConfig(10000, -1, -1, -1, -1, 60000, 300000);
    private static SampleCountConfig defaultSampleCounts = new SampleCountConfig(1, 3, 3, 3, 3, 3, 1);

    public DefaultFluxSettings(ComponentName2 source) {
        super(source, defaultTimeouts, defaultIntervals, defaultSpeedThresholds, defaultCounts, defaultSampleCounts);
    }
}
