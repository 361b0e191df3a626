package com.drarotec.policy.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import acorn.core.SessionUtils;
import app.messages.MotionState;
import app.messages.TriStateFlag;
import app.registry.PersistedValue;

import com.drarotec.policy.PlayServicesOnDevice;
import com.drarotec.policy.screen.CogMainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drive detection from GPS alone on a provisioned device started from the launcher: the flux
 * engine reads the GPS driver through its schedules, with no read limit (-1) once a drive begins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class GpsDriveTest {
    private LocationManager locations;
    private double latitude = 49.0;
    private final PersistedValue fluxContext = new PersistedValue("fluxContext", 0);
    private final PersistedValue drivingState = new PersistedValue("drivingState", 0);
    private final PersistedValue reportSpeed = new PersistedValue("reportSpeed", 0);

    @Test
    public void fixesAtDrivingSpeedKeepADriveGoingAndStandingFixesEndIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SessionUtils.markProvisioned();
        // Active service on, a server schedule that is active all week, and a one second hang.
        new PersistedValue("MARE", false).set(true);
        new PersistedValue("OAPLI", "").set("7F:00:60");
        new PersistedValue("CFGPSHT", 60).set(1);
        AgsService service = Robolectric.buildService(AgsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AgsService.class), service.onBind(null));
        Robolectric.buildActivity(CogMainActivity.class).setup();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        locations = app.getSystemService(LocationManager.class);

        for (int i = 0; i < 60 && fluxContext.getInt() != MotionState.MOVING.getValue(); i++) {
            fix(15f);
        }
        assertEquals(TriStateFlag.YES.getValue(), drivingState.getInt());
        // FluxBegin, then InFlux on its timer, keep reading the fixes as they come.
        for (int i = 0; i < 40; i++) {
            fix(15f);
            assertEquals(MotionState.MOVING.getValue(), fluxContext.getInt());
            assertEquals(150, reportSpeed.getInt());
        }

        // FluxEnd keeps reading them too, until the hang time ends the drive.
        int standing = (int) (latitude * 1000000.0);
        for (int i = 0; i < 60 && drivingState.getInt() != TriStateFlag.NO.getValue(); i++) {
            fix(0f);
            if (fluxContext.getInt() == MotionState.STATIONARY.getValue()) {
                assertEquals(standing, new PersistedValue("reportLatitude", 0).getInt());
            }
        }
        assertEquals(MotionState.STATIONARY.getValue(), fluxContext.getInt());
        assertEquals(TriStateFlag.NO.getValue(), drivingState.getInt());
    }

    /** One GPS location at the given speed, then a second of the program's time. */
    private void fix(float speed) throws InterruptedException {
        latitude += speed / 111226.3;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-123.0);
        location.setAccuracy(6f);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        Thread.sleep(30);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(30);
    }
}
