package config;

import app.defect.Subsystem;

/**
 * Log subsystems of the policy tasks, the settings screens, the device lock, the verification
 * slides and the rollover detector.
 */
public final class Constants
{
    public static final Subsystem LOG_TAG = new Subsystem("POLICY") { };
    public static final Subsystem SCREEN_LOG_TAG = new Subsystem("SCREEN") { };
    public static final Subsystem DEVICE_LOCK = new Subsystem("DEVICE_LOCK") { };
    public static final Subsystem VERIFICATION = new Subsystem("VERIFICATION") { };
    public static final Subsystem ROLLOVER = new Subsystem("ROLLOVER") { };

    private Constants()
    {
    }
}
