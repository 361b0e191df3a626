package app.meltevan;

/**
 * Accepted fixes with a good signal, as the GPS sensor hands them on.
 */
public final class TestFixes {
    private TestFixes() {
    }

    public static GpsFix fix(long timeMs, double latitude, float speed) {
        GpsFix fix = new GpsFix(null, latitude, 0, 0, 5, 5, timeMs, timeMs * 1000000L, speed, 0, null);
        fix.setFiltered(false);
        return fix;
    }
}
