/*
 * Tests GPS fix handling. GpsReporter reads a fix delivered through the location manager and
 * stores it as scaled integer report values. FixFilter rejects fixes over its accuracy limit or
 * too far from earlier fixes for the reported speed. GeoPosition formats coordinates as decimals.
 * FixFilter judges each fix against the ones before it, so each test builds a new filter and the
 * order of fixes matters.
 */
package app.meltevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import app.registry.PersistedValue;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsReporterTest {

    /**
     * Both time arguments are 0, so these fixes differ only in latitude, accuracy and speed.
     */
    private static GpsFix fix(double latitude, float accuracy, float speed) {
        return new GpsFix(null, latitude, 0, 100, accuracy, 5, 0, 0, speed, 0, new FixStatistics());
    }

    @Test
    public void aFixFromTheLocationManagerIsFilteredAndReported() throws Exception {
        AcornManager acorn = AcornManager.init(RuntimeEnvironment.getApplication());
        Application app = (Application) LibraryLoader.getLibrary().getContext();
        // Fine location permission is granted before initialize so the sensor can register for
        // updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        acorn.initialize(true);
        try {
            GpsReporter reporter = acorn.getGpsSensor();
            assertTrue(reporter.openDevice());

            // readDevice waits for a fix, so it runs on its own thread while this thread feeds
            // locations in.
            FutureTask<GpsFix> read = new FutureTask<>(() -> (GpsFix) reporter.readDevice(null, true, 0, 1, 0, 5000));
            new Thread(read).start();
            LocationManager locations = app.getSystemService(LocationManager.class);
            // Up to 100 rounds: each simulates one GPS location, idles the main looper so
            // listeners run, and pauses 20 ms, stopping once the read has returned.
            for (int i = 0; i < 100 && !read.isDone(); i++) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(49.2827291);
                location.setLongitude(-123.1207375);
                location.setAccuracy(12.4f);
                location.setSpeed(13.37f);
                location.setBearing(90.4f);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locations).simulateLocation(location);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            assertTrue(read.get(1, TimeUnit.SECONDS).isAccepted());
            // Stored as scaled integers: latitude and longitude times a million, truncated
            // (49.2827291 gives 49282729, -123.1207375 gives -123120737), accuracy in whole metres
            // (12.4 gives 12), speed in tenths (13.37 gives 133), bearing in degrees (90.4 gives
            // 90).
            assertEquals(49282729, new PersistedValue("reportLatitude", 0).getInt());
            assertEquals(-123120737, new PersistedValue("reportLongitude", 0).getInt());
            assertEquals(12, new PersistedValue("reportHorzAccuracy", 0).getInt());
            assertEquals(133, new PersistedValue("reportSpeed", 0).getInt());
            assertEquals(90, new PersistedValue("reportBearing", -1).getInt());
        } finally {
            acorn.shutdown();
        }
    }

    @Test
    public void fixesBeyondTheAccuracyLimitOrOutOfLineWithTheTrackAreRejected() {
        AcornManager.init(RuntimeEnvironment.getApplication());
        FixFilter filter = new FixFilter();

        // 250 m is over the default limit of 200, so this fix is rejected before any track exists.
        GpsFix coarse = fix(49.0, 250f, 10f);
        filter.filterFix(coarse);
        assertFalse("over the 200 m default limit", coarse.isAccepted());

        GpsFix first = fix(49.0, 10f, 10f);
        filter.filterFix(first);
        assertTrue(first.isAccepted());
        // 0.0001 degrees of latitude is about 11 m, plausible at 10 m/s; 0.01 degrees is about 1.1
        // km, too far for 0.5 m/s.
        GpsFix near = fix(49.0001, 10f, 10f);
        filter.filterFix(near);
        assertTrue("11 m on", near.isAccepted());
        GpsFix jump = fix(49.01, 10f, 0.5f);
        filter.filterFix(jump);
        assertFalse("1.1 km on while nearly still", jump.isAccepted());

        // Raising OGHAMXT to 300 on the same filter lets a 250 m fix about 1.1 km on at 10 m/s
        // pass.
        new PersistedValue("OGHAMXT", 200.0f).setValue("300");
        GpsFix allowed = fix(49.01, 250f, 10f);
        filter.filterFix(allowed);
        assertTrue("the limit is a setting", allowed.isAccepted());
    }

    @Test
    public void aPositionNearTheZeroMeridianKeepsItsLeadingZeros() {
        // Six decimals are kept, and the sign survives for a value between -1 and 0.
        assertEquals("{51.477900,-0.001500}", new GeoPosition(51.4779, -0.0015, 0f).toString());
    }

    @Test
    public void theSecondFixOfADriveIsAccepted() {
        AcornManager.init(RuntimeEnvironment.getApplication());
        FixFilter filter = new FixFilter();
        // 0.0003 degrees is about 33 m after a single earlier fix, both at 15 m/s.
        filter.filterFix(fix(49.0, 10f, 15f));
        GpsFix next = fix(49.0003, 10f, 15f);
        filter.filterFix(next);
        assertTrue("33 m on at 15 m/s", next.isAccepted());
    }
}
