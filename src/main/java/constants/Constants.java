package constants;

import app.defect.Subsystem;

/**
 * Log subsystem of the About page.
 */
public final class Constants
{
    public static final Subsystem ABOUT_LOG_TAG = new Subsystem("ABOUT") { };

    private Constants()
    {
    }
}
