/*
 * Fixed FluxSettings profile that puts 5000 ms in every interval slot, takes one sample in every
 * sample-count slot and uses 5000 ms for the last timeout. Its counts and speed thresholds equal
 * those of BalancedSettings. The static configs are shared by every instance.
 */
package flux;

import acorn.core.ComponentName2;

public class AggressiveSettings extends FluxSettings {
    private static FluxSettings.CountConfig countConfig = new FluxSettings.CountConfig(10000, -1, -1, -1, -1, 60000, 300000);
    private static FluxSettings.IntervalConfig intervals = new FluxSettings.IntervalConfig(5000L, 5000L, 5000L, 5000L, 5000L, 5000L);
    private static FluxSettings.SampleCountConfig sampleCounts = new FluxSettings.SampleCountConfig(1, 1, 1, 1, 1, 1, 1);
    private static FluxSettings.SpeedThresholds speedThresholds = new FluxSettings.SpeedThresholds(5.0f, 0.5f, 6);
    private static FluxSettings.TimeoutConfig timeouts = new FluxSettings.TimeoutConfig(300000L, 3600000L, 120000L, 60000L, 300000L, 5000L);

    public AggressiveSettings(ComponentName2 source) {
        super(source, timeouts, intervals, speedThresholds, countConfig, sampleCounts);
    }
}
