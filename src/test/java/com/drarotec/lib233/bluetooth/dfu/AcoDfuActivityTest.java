/*
 * Drives the firmware update screen AcoDfuActivity together with AcoDfuService under Robolectric.
 * start launches the screen with the device address, name and firmware path as extras. It then
 * takes the service the screen asked to start and runs it by hand, since Robolectric only records
 * such requests. The tests let the service's thread and the main looper run and check what the
 * screen shows: progress, the error the DFU library reports when the link drops, no second update
 * after the screen is recreated, and the error for a firmware file that does not exist.
 */
package com.drarotec.lib233.bluetooth.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.drarotec.policy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AcoDfuActivityTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Each test writes its firmware into this application's files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen as BleCentralImpl.upgradeFirmware does, and hands its request to the DFU service as the system would. */
    private ActivityController<AcoDfuActivity> start(File firmware) {
        Intent intent = new Intent(app, AcoDfuActivity.class)
                .putExtra("com.cogosense.acorn.EXTRA_DEVICE_ADDR", ADDRESS)
                .putExtra("com.cogosense.acorn.EXTRA_DEVICE_NAME", "cogoB")
                .putExtra("com.cogosense.acorn.EXTRA_FIRMWARE_IMAGE", firmware.getPath());
        // setup takes the activity through create, start and resume, and during that sequence it
        // requests the service start.
        ActivityController<AcoDfuActivity> screen = Robolectric.buildActivity(AcoDfuActivity.class, intent).setup();
        // getNextStartedService also removes that request from the shadow's queue, which the
        // recreate test relies on. startCommand then runs with flags 0 and start id 1.
        Robolectric.buildService(AcoDfuService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return screen;
    }

    private static String text(ActivityController<AcoDfuActivity> screen, int id) {
        // Reads one of the screen's TextViews by resource id.
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** A firmware package in the library's documented form: a manifest naming the application image and its init packet. */
    private File firmware() throws IOException {
        File zip = new File(app.getFilesDir(), "cogob.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            // The manifest names the two entries written next; the image and the init packet are
            // zero-filled, 1024 and 14 bytes.
            out.write("{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(new byte[1024]);
            out.putNextEntry(new ZipEntry("application.dat"));
            out.write(new byte[14]);
        }
        return zip;
    }

    /** The DFU service works on a thread of its own: lets the main looper run until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of 10 ms, about ten seconds, idling the main looper in each so
        // that updates posted to the screen are run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theUpdateConnectsToTheBeaconAndShowsWhatTheLibraryReports() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only this test enables the adapter, because it is the only one that checks for a
        // connection attempt.
        shadowOf(adapter).setEnabled(true);
        ActivityController<AcoDfuActivity> screen = start(firmware());

        // the library opened the package and tries a GATT connection to the beacon
        BluetoothDevice beacon = adapter.getRemoteDevice(ADDRESS);
        // Waits until the service has opened a GATT connection to the beacon's address.
        await(() -> !shadowOf(beacon).getBluetoothGatts().isEmpty());
        // Before any data is sent, the total progress shows 0%.
        assertEquals("0%", text(screen, R.id.totalText));

        // no beacon is in range: the link goes down and the library's report reaches the screen
        shadowOf(beacon).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The status text stays empty until the library's error reaches the screen.
        await(() -> text(screen, R.id.statusText).length() > 0);
        // The expected text is built from the same format and strings the screen uses: the error
        // type, the library's disconnect code and its message.
        assertEquals(app.getString(R.string.dfu_error_format, app.getString(R.string.dfu_error_type_other),
                DfuBaseService.ERROR_DEVICE_DISCONNECTED, "DFU DEVICE DISCONNECTED"), text(screen, R.id.statusText));
        // Takes the screen down through pause, stop and destroy.
        screen.pause().stop().destroy();
    }

    @Test
    public void aScreenRecreatedDuringTheUpdateStartsNoSecondOne() throws Exception {
        ActivityController<AcoDfuActivity> screen = start(firmware());
        // recreate destroys the screen and builds a new one from the same intent.
        screen.recreate();
        // start already took the first request, so null means the new screen asked for no second
        // service start.
        assertNull(shadowOf(app).getNextStartedService());
        screen.pause().stop().destroy();
    }

    @Test
    public void aMissingFirmwareFileShowsTheError() throws Exception {
        // The path names a file that was never written.
        ActivityController<AcoDfuActivity> screen = start(new File(app.getFilesDir(), "missing.zip"));
        await(() -> text(screen, R.id.statusText).length() > 0);

        String status = text(screen, R.id.statusText);
        // Only the start of the text is fixed: the error type, then the library's file-not-found
        // code in parentheses.
        assertTrue(status, status.startsWith(app.getString(R.string.dfu_error_type_other) + " (" + DfuBaseService.ERROR_FILE_NOT_FOUND + ")"));
        screen.pause().stop().destroy();
    }
}
