package config;

import app.defect.Subsystem;

/**
 * Log subsystems of the driving, pickup and sensor policy tasks.
 */
public final class LogTags
{
    public static final Subsystem DRIVING_POLICY = new Subsystem("DRIVING_POLICY") { };
    public static final Subsystem PICKUP_POLICY = new Subsystem("PICKUP_POLICY") { };
    public static final Subsystem SENSOR_POLICY = new Subsystem("SENSOR_POLICY") { };

    private LogTags()
    {
    }
}
