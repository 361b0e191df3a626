/*
 * Checks the path from a proximity alert broadcast to a region's listener. A test task registers
 * region "home" with a centre and a 100 m radius, and the test waits until the region manager
 * holds it. It then sends the alert intent to the region receiver and expects an entered event for
 * that region on the owner. The owner records the region id and counts down a latch that the test
 * thread waits on.
 */
package com.drarotec.lib233.regions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import app.meltevan.GeoPosition;
import app.region.RegionEvent;
import app.region.RegionListener;
import app.region.RegionRequests;
import app.task.ManagedTask;
import app.task.TaskId;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegionEventReceiverTest {

    /**
     * A managed task under TaskId.TEST that is also the region's listener; the latch and the
     * volatile field carry the result from the delivering thread to the test thread.
     */
    static class ZoneOwner extends ManagedTask implements RegionListener {
        final CountDownLatch entered = new CountDownLatch(1);
        volatile String region;

        ZoneOwner() {
            super(TaskId.TEST);
        }

        @Override
        public void onRegionEvent(String regionId, RegionEvent event) {
            // Only entered events count; an event of any other type leaves the latch at one, and
            // the await below times out.
            if (event.getType() == RegionEvent.ENTERED) {
                region = regionId;
                entered.countDown();
            }
        }
    }

    @Test
    public void aProximityAlertReachesTheRegionsOwner() throws Exception {
        AcornManager acorn = AcornManager.init(RuntimeEnvironment.getApplication());
        Application app = (Application) LibraryLoader.getLibrary().getContext();
        // The permission is granted before the engine initialises and before any region request is
        // made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        acorn.initialize(true);
        ZoneOwner owner = new ZoneOwner();
        try {
            assertTrue(owner.isOpen());
            assertTrue(owner.activate());

            assertTrue(new RegionRequests(TaskId.TEST).startRegion("home", new GeoPosition(49.28, -123.12, 0), 100f, TaskId.TEST, owner));
            // Registration may complete on another thread, so this polls up to 100 times at 20 ms,
            // about two seconds; if the region never appears the loop just ends and the latch wait
            // fails later.
            for (int i = 0; i < 100 && !RegionManager.getInstance().containsRegion("home"); i++) {
                Thread.sleep(20);
            }
            Intent alert = new Intent(app, RegionEventReceiver.class);
            alert.setAction("com.aegismobility.regions.PROXIMITY_ALERT");
            alert.putExtra("regionName", "home");
            alert.putExtra("entering", true);
            app.sendBroadcast(alert);
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(owner.entered.await(5, TimeUnit.SECONDS));
            assertEquals("home", owner.region);
        } finally {
            owner.close(false);
            acorn.shutdown();
        }
    }
}
