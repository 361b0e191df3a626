package app.common;

import app.defect.Subsystem;

/**
 * Log subsystems of the enrollment requests and the sensor hub.
 */
public final class Constants
{
    public static final Subsystem ONBOARDING = new Subsystem("ONBOARDING") { };
    public static final Subsystem SENSOR_LOG = Subsystem.SENSOR;

    private Constants()
    {
    }
}
