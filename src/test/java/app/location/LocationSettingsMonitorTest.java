/*
 * Checks that LocationSettingsMonitor opens AgsGpsNotificationScreen when location turns off, and
 * that a stopped monitor does not open it again. The change of location mode arrives as a
 * broadcast, so each test idles the main looper before reading started activities.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import com.drarotec.policy.screen.AgsGpsNotificationScreen;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsMonitorTest {

    @Test
    public void turningLocationOffShowsTheEnableLocationScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AcornManager.init(app);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Location starts enabled, so building the monitor must not open the screen.
        shadowOf(locations).setLocationEnabled(true);

        LocationSettingsMonitor monitor = new LocationSettingsMonitor(app);
        assertNull("nothing is shown while location is on", shadowOf(app).getNextStartedActivity());

        // Both the shadow's state and the broadcast extra say location is off; the broadcast is
        // delivered only once the main looper is idled.
        shadowOf(locations).setLocationEnabled(false);
        app.sendBroadcast(new Intent("android.location.MODE_CHANGED").putExtra("android.location.extra.LOCATION_ENABLED", false));
        ShadowLooper.idleMainLooper();

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AgsGpsNotificationScreen.class.getName(), shown.getComponent().getClassName());
        monitor.stop();
    }

    @Test
    public void afterStopTheScreenIsNotShownAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AcornManager.init(app);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);

        // With location already off, building the monitor opens the screen at once, even though
        // stop follows straight away.
        new LocationSettingsMonitor(app).stop();
        assertEquals(AgsGpsNotificationScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Idling 31 seconds of looper time and then sleeping half a second lets any delayed or
        // background check run; none may start the screen again.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
