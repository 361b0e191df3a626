package app.config;

import app.defect.Subsystem;

/**
 * Log subsystems of the driving policy and its call state machine.
 */
public final class Constants
{
    public static final Subsystem POLICY_LOG = config.Constants.LOG_TAG;
    public static final Subsystem LOG_CALL = Subsystem.TELEPHONY;

    private Constants()
    {
    }
}
