package app.meltevan;

/**
 * Accepted fixes with a good signal, as the GPS sensor hands them on.
 */
public final class TestFixes {
    private TestFixes() {
    }

    /** A fix taken at the given monotonic time (ms, as the sensor stamps fixes). */
    public static GpsFix fix(long timeMs, double latitude, float speed) {
        GpsFix fix = new GpsFix(null, latitude, 0, 0, 5, 5, timeMs, timeMs, speed, 0, null);
        fix.setFiltered(false);
        return fix;
    }
}
