package location.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import app.meltevan.FixStatistics;
import app.meltevan.GpsFix;
import app.store.EventSource;
import app.store.Platform;
import app.task.TaskId;
import sensor.Schedule;
import sensor.SensorData;

/**
 * The device's GPS receiver as a sensor. setName opens a session that listens for GPS locations,
 * resume closes it, and each request waits up to its timeout (with no limit when the timeout is
 * below zero) for a location newer than the request and returns it as a fix (an invalid one when
 * none came, no session is open or stop was called), timed in milliseconds of the monotonic clock
 * like the other fixes.
 */
public class GpsLocationDriver implements EventSource, LocationListener {
    private final LocationManager manager;
    private Location latest;
    private boolean open;
    private volatile boolean stopRequested;

    public GpsLocationDriver(Platform platform) {
        manager = (LocationManager) ((Context) platform.getContext()).getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void setName(String name) {
        if (open || manager == null) {
            return;
        }
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
            open = true;
        } catch (SecurityException | IllegalArgumentException e) {
            open = false;
        }
    }

    @Override
    public synchronized void resume() {
        if (!open) {
            return;
        }
        manager.removeUpdates(this);
        open = false;
        notifyAll();
    }

    @Override
    public SensorData createRequest(Schedule schedule, int timeoutMillis) {
        long requested = SystemClock.elapsedRealtimeNanos();
        long deadline = timeoutMillis < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + timeoutMillis;
        stopRequested = false;
        synchronized (this) {
            while (open && !stopRequested && (latest == null || latest.getElapsedRealtimeNanos() < requested)) {
                long wait = deadline - SystemClock.elapsedRealtime();
                if (wait <= 0) {
                    return new GpsFix(schedule);
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    return new GpsFix(schedule);
                }
            }
            if (latest == null || latest.getElapsedRealtimeNanos() < requested) {
                return new GpsFix(schedule);
            }
            Location l = latest;
            return new GpsFix(schedule, l.getLatitude(), l.getLongitude(), (float) l.getAltitude(), l.getAccuracy(),
                    l.hasVerticalAccuracy() ? l.getVerticalAccuracyMeters() : 0f, l.getTime(),
                    l.getElapsedRealtimeNanos() / 1000000L, l.getSpeed(), l.getBearing(), new FixStatistics());
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        latest = location;
        notifyAll();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /** Ends a waiting request early. */
    @Override
    public synchronized void stop() {
        stopRequested = true;
        notifyAll();
    }

    @Override
    public boolean accepts(Schedule schedule) {
        return false;
    }

    @Override
    public TaskId getState() {
        return TaskId.GPS;
    }

    @Override
    public String getName() {
        return "GpsLocationDriver";
    }

    @Override
    public void pause() {
    }

    @Override
    public void start() {
    }
}
