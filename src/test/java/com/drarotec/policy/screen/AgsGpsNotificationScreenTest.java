/*
 * Checks the screen shown while location is off. Opened with location mode off, it stays up, its
 * button starts the location source settings, and back does not close it. Once the secure setting
 * is switched on, a pause and resume cycle finishes it, so the setting change alone is not
 * asserted to close the screen.
 */
package com.drarotec.policy.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class AgsGpsNotificationScreenTest {
    /**
     * Writes the secure location mode that the screen checks; tests set it before building or
     * resuming the activity.
     */
    private static void locationMode(int mode) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    @Test
    public void theScreenStaysWhileLocationIsOffAndFinishesOnResumeOnceItIsOn() {
        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        ActivityController<AgsGpsNotificationScreen> controller = Robolectric.buildActivity(AgsGpsNotificationScreen.class).setup();
        AgsGpsNotificationScreen screen = controller.get();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.agsgps_button).performClick();
        // The button only starts the settings activity; the notice screen itself is still not
        // finishing afterwards.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        screen.onBackPressed();
        assertFalse("back does not dismiss it", screen.isFinishing());

        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The screen finishes only after resuming with location on.
        controller.pause().resume();
        assertTrue(screen.isFinishing());
    }
}
