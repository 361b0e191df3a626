package com.drarotec.policy.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import acorn.core.LibraryLoader;

import app.registry.PersistedValue;

import com.drarotec.policy.PlayServicesOnDevice;
import com.drarotec.policy.R;
import com.drarotec.policy.application.AgsService;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.screen.CogMainActivity;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ServerStandIn;

/** The manual enrollment, from the wizard's Done through the main screen to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class, shadows = PlayServicesOnDevice.class,
        instrumentedPackages = "com.google.android.gms.common")
public class ManualEnrollmentTest {
    private ServerStandIn server;
    private ActivityController<CogMainActivity> main;
    private final PersistedValue provisioned = new PersistedValue("provisionedState", 0);
    private final String code = UUID.randomUUID().toString().substring(0, 6);

    @Before
    public void start() throws Exception {
        server = ServerStandIn.start(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustedSocketFactory());
        new PersistedValue("transportProvisioningHost", "").set(server.getHost());
        Application app = RuntimeEnvironment.getApplication();
        // A device has an Android id, Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-" + code);
        AgsService service = Robolectric.buildService(AgsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AgsService.class), service.onBind(null));
        main = Robolectric.buildActivity(CogMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        main.pause().stop().destroy();
        server.stop();
    }

    private void enroll(String typedCode) {
        CogAppManualOnboard wizard = Robolectric.buildActivity(CogAppManualOnboard.class).setup().get();
        ((ViewPager) wizard.findViewById(0x00a1)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) wizard.findViewById(R.id.txtEmail)).setText("driver." + code + "@example.com");
        ((EditText) wizard.findViewById(R.id.txtCode)).setText(typedCode);
        wizard.onDonePressed(null);
    }

    /** The requests run on background threads and answer on the main thread. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    public void theEnrollmentReachesTheServerAndKeepsTheAccountAndItsToken() throws Exception {
        server.addEnrollmentToken(code);
        enroll(code);
        assertTrue(await(provisioned::isNonZero));
        JsonObject account = new JsonObject(LibraryLoader.getLibrary().getSerial());
        assertEquals(server.getProvisioningToken(), account.getString("token"));
        assertEquals("account-" + code, account.getString("bai"));
        assertTrue(server.getReceived().get(1).uri.startsWith("/r/j/bootstrap/submit?"));
    }

    @Test
    public void aCodeTheServerDoesNotKnowIsShownAsAnError() throws Exception {
        enroll(code);
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(provisioned.isNonZero());
        assertEquals(1, server.getReceived().size());
    }
}
