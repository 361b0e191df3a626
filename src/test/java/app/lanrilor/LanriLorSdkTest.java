/*
 * Drives the agent integration through its real entry points. A broadcast handed to
 * LanriLorSDKBroadcastReceiver starts LanriLorSDKIntentService with a message_type extra. handle
 * then runs that service on a worker thread while the main looper is pumped, so the SDK binding
 * can finish. installAgent registers the agent package and its SDK service with Robolectric's
 * package manager and binds an AgentSdkBinder, letting enrollment and clear-data messages reach
 * it. SDKManager.disconnect runs after each test so no binding carries into the next.
 */
package app.lanrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.registry.PersistedValue;
import app.registry.Registry;

import clearing.ClearAppRequestCode;

import com.drarotec.policy.LanriLorSDKBroadcastReceiver;
import com.drarotec.policy.LanriLorSDKIntentService;
import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.onboard.CogAppLanriLorOnboard;
import com.lanrilor.androidagent.AgentSdkBinder;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The LanriLor agent's broadcasts: the receiver's routing, the intent service's callbacks, the agent bound. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class LanriLorSdkTest {
    private static final String AGENT = "com.lanrilor.androidagent";
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        CogApplication.startMinimalAcorn(app);
        core.Registry.getInstance().saveParams(null);
    }

    @After
    public void unbind() {
        SDKManager.disconnect();
    }

    /** The agent installed, signed with the first trusted certificate, its SDK service bound to the stand-in. */
    private AgentSdkBinder installAgent() throws Exception {
        // Reads SDKManager's static trustedCertificates array by reflection and decodes its first
        // entry from Base64, so the installed package carries a signature that matches that
        // certificate.
        Field certificates = SDKManager.class.getDeclaredField("trustedCertificates");
        certificates.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = AGENT;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = AGENT;
        info.signatures = new Signature[] {new Signature(Base64.decode(((String[]) certificates.get(null))[0], Base64.DEFAULT))};
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = AGENT;
        service.serviceInfo.name = AGENT + ".SdkService";
        // Makes the ILanriLorSDKService action resolve to the agent's service, so an implicit bind
        // on that action finds it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.lanrilor.sdk.ILanriLorSDKService"), service);
        AgentSdkBinder agent = new AgentSdkBinder();
        // Binding to that component yields the returned AgentSdkBinder, which each test then
        // configures.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(AGENT, AGENT + ".SdkService"), agent);
        return agent;
    }

    private Intent receive(Intent broadcast) {
        // The receiver is called directly, so its routing runs synchronously and any service it
        // starts is queued on the shadow application.
        new LanriLorSDKBroadcastReceiver().onReceive(app, broadcast);
        return next();
    }

    /** The next start of the LanriLor intent service (the program's start runs services of its own). */
    private Intent next() {
        // Started services are consumed in order; others are discarded until the intent service
        // appears, and null means it was not started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(LanriLorSDKIntentService.class.getName())) {
                return started;
            }
        }
        return null;
    }

    /** The service handles the intent on a worker thread, as Android runs it; the binding completes on the main thread. */
    private void handle(Intent intent) throws Exception {
        // Robolectric builds and creates the service but does not run its handler, so
        // onHandleIntent is called by hand.
        LanriLorSDKIntentService service = Robolectric.buildIntentService(LanriLorSDKIntentService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // Idling the main looper between 10 ms joins lets work the worker waits on run on the main
        // thread; joining without idling could wait forever.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
    }

    @Test
    public void theReceiverHandsEachAgentBroadcastToTheIntentService() {
        // getBooleanExtra defaults to true here, so the assertion proves the receiver set
        // is_local_broadcast to false.
        Intent profile = receive(new Intent("com.lanrilor.sdk.PROFILE_BROADCAST_ACTION").putExtra("message_type", "profile_broadcast"));
        assertEquals("profile_broadcast", profile.getStringExtra("message_type"));
        assertFalse(profile.getBooleanExtra("is_local_broadcast", true));
        // A broadcast on the package-specific action keeps its message_type as well.
        assertEquals("app_config_changed", receive(new Intent(app.getPackageName() + ".airwatchsdk.BROADCAST")
                .putExtra("message_type", "app_config_changed")).getStringExtra("message_type"));

        // This action carries no extras; the receiver supplies message_type enrollment_complete
        // and broadcast_from set to the agent's package.
        Intent complete = receive(new Intent("com.lanrilor.enrollment.NOTIFYENROLLCOMPLETE"));
        assertEquals("enrollment_complete", complete.getStringExtra("message_type"));
        assertEquals(AGENT, complete.getStringExtra("broadcast_from"));

        // The removal is ignored while no anchor package is stored under
        // awSdkEnrolledAnchorAppPkgName; once the removed package matches it, the same broadcast
        // starts the service.
        assertNull(receive(new Intent("android.intent.action.PACKAGE_REMOVED", Uri.parse("package:com.lanrilor.workspace"))));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("awSdkEnrolledAnchorAppPkgName", "com.lanrilor.workspace").commit();
        Intent upgraded = receive(new Intent("android.intent.action.PACKAGE_REMOVED", Uri.parse("package:com.lanrilor.workspace")));
        assertEquals("anchor_app_upgraded", upgraded.getStringExtra("message_type"));
        // One removal starts the service twice: anchor_app_upgraded first, then a local
        // clear_app_data with ANCHOR_APP_UN_INSTALLED.
        Intent clear = next();
        assertEquals("clear_app_data", clear.getStringExtra("message_type"));
        assertTrue(clear.getBooleanExtra("is_local_broadcast", false));
        assertEquals(ClearAppRequestCode.ANCHOR_APP_UN_INSTALLED, clear.getSerializableExtra("clear_app_request_code"));
    }

    @Test
    public void theAgentsEnrollmentCompleteGivesTheLanriLorWizardItsValues() throws Exception {
        // A random six-character code ties the agent's configuration to the values checked in the
        // Registry at the end.
        String code = UUID.randomUUID().toString().substring(0, 6);
        AgentSdkBinder agent = installAgent();
        agent.putConfiguration("email", "driver." + code + "@example.com");
        agent.putConfiguration("code", code);
        agent.putConfiguration("deviceid", "device-" + code);

        // After handling enrollment complete, SDKManager records the agent's package as the
        // enrolled one.
        handle(receive(new Intent("com.lanrilor.enrollment.NOTIFYENROLLCOMPLETE")));
        assertEquals(AGENT, SDKManager.getEnrolledPackage(app));

        // With enrollment done, the code field on page 1 of the wizard is hidden, and
        // onDonePressed stores the agent's code and deviceid in app.registry.Registry.
        CogAppLanriLorOnboard wizard = Robolectric.buildActivity(CogAppLanriLorOnboard.class).setup().get();
        ((ViewPager) wizard.findViewById(0x00a1)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.code).getVisibility());
        wizard.onDonePressed(null);
        assertEquals(code, Registry.getInstance().getString("code"));
        assertEquals("device-" + code, Registry.getInstance().getString("deviceid"));
    }

    @Test
    public void aClearRequestEndsTheEnrollmentOnlyWhenTheAgentConfirmsIt() throws Exception {
        // provisionedState starts at 2; the agent allows only the token confirmed, so the forged
        // request leaves the state nonzero and the confirmed one clears it.
        PersistedValue provisioned = new PersistedValue("provisionedState", 0);
        provisioned.set(2);
        installAgent().allowAction("confirmed");
        Intent clear = new Intent("com.lanrilor.sdk.BROADCAST").putExtra("message_type", "clear_app_data")
                .putExtra("need_clear_appdata", true);

        handle(receive(new Intent(clear).putExtra("message_token", "forged")));
        assertTrue(provisioned.isNonZero());
        handle(receive(new Intent(clear).putExtra("message_token", "confirmed")));
        assertFalse(provisioned.isNonZero());
    }
}
