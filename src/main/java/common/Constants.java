package common;

import app.defect.Subsystem;

/**
 * Log subsystems of the admin portal page and its web console, the location screen and the
 * e-mail code slide.
 */
public final class Constants
{
    public static final Subsystem ADMIN_SCREEN = new Subsystem("ADMIN_SCREEN") { };
    public static final Subsystem WEB_CONSOLE = new Subsystem("WEB_CONSOLE") { };
    public static final Subsystem SCREEN = config.Constants.SCREEN_LOG_TAG;
    public static final Subsystem LOG_CATEGORY = app.common.Constants.ONBOARDING;

    private Constants()
    {
    }
}
