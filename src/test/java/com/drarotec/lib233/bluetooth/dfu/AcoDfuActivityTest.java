package com.drarotec.lib233.bluetooth.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drarotec.policy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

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
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen as BleCentralImpl.upgradeFirmware does, and returns the service request. */
    private ActivityController<AcoDfuActivity> start(File firmware) {
        Intent intent = new Intent(app, AcoDfuActivity.class)
                .putExtra("com.cogosense.acorn.EXTRA_DEVICE_ADDR", ADDRESS)
                .putExtra("com.cogosense.acorn.EXTRA_DEVICE_NAME", "cogoB")
                .putExtra("com.cogosense.acorn.EXTRA_FIRMWARE_IMAGE", firmware.getPath());
        return Robolectric.buildActivity(AcoDfuActivity.class, intent).setup();
    }

    private static String text(ActivityController<AcoDfuActivity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private void progress(int percent, int part, int parts) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, percent)
                .putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 20.48f)
                .putExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 10.24f)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, part)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, parts));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsTheDfuServiceAndShowsItsProgress() throws IOException {
        File firmware = new File(app.getFilesDir(), "cogob.zip");
        try (FileOutputStream out = new FileOutputStream(firmware)) {
            out.write(new byte[] {'P', 'K', 5, 6});
        }
        ActivityController<AcoDfuActivity> screen = start(firmware);

        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(AcoDfuService.class.getName(), request.getComponent().getClassName());
        assertEquals(ADDRESS, request.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(firmware.getPath(), request.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals("0%", text(screen, R.id.totalText));

        // half of the second of two parts is three quarters of the whole
        progress(50, 2, 2);
        assertEquals("50%", text(screen, R.id.partText));
        assertEquals("75%", text(screen, R.id.totalText));
        assertEquals("10.0 kB/s", text(screen, R.id.speedText));
        assertEquals(app.getString(R.string.dfu_status_uploading_msg, ADDRESS), text(screen, R.id.statusText));

        progress(DfuBaseService.PROGRESS_COMPLETED, 0, 0);
        assertEquals("100%", text(screen, R.id.totalText));
        assertEquals(app.getString(R.string.dfu_status_completed), text(screen, R.id.statusText));
        screen.pause().stop().destroy();
    }

    @Test
    public void aMissingFirmwareFileShowsTheError() throws Exception {
        ActivityController<AcoDfuActivity> screen = start(new File(app.getFilesDir(), "missing.zip"));

        // the DFU service handles the request as the system would hand it over
        AcoDfuService service = Robolectric.buildService(AcoDfuService.class).create().get();
        Method handle = DfuBaseService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();

        String status = text(screen, R.id.statusText);
        assertTrue(status, status.startsWith(app.getString(R.string.dfu_error_type_other) + " (" + DfuBaseService.ERROR_FILE_NOT_FOUND + ")"));
        screen.pause().stop().destroy();
    }
}
