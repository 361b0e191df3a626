/*
 * Default FluxSettings profile with intervals from 10000 to 180000 ms, three samples in the five
 * middle sample-count slots and a 90000 ms final timeout. FluxSensor builds one from its source
 * and overwrites its values in applyConfig.
 */
package flux;

import acorn.core.ComponentName2;

public class BalancedSettings extends FluxSettings {
    private static FluxSettings.CountConfig countConfig = new FluxSettings.CountConfig(10000, -1, -1, -1, -1, 60000, 300000);
    private static FluxSettings.IntervalConfig intervals = new FluxSettings.IntervalConfig(180000L, 10000L, 40000L, 10000L, 90000L, 10000L);
    private static FluxSettings.SampleCountConfig sampleCounts = new FluxSettings.SampleCountConfig(1, 3, 3, 3, 3, 3, 1);
    private static FluxSettings.SpeedThresholds speedThresholds = new FluxSettings.SpeedThresholds(5.0f, 0.5f, 6);
    private static FluxSettings.TimeoutConfig timeouts = new FluxSettings.TimeoutConfig(300000L, 3600000L, 120000L, 60000L, 300000L, 90000L);

    public BalancedSettings(ComponentName2 source) {
        super(source, timeouts, intervals, speedThresholds, countConfig, sampleCounts);
    }
}
