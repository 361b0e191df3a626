/*
 * Checks how outgoing messages become HTTP requests and how a config response is parsed. A
 * condition change packs its conditions into one integer in a JSON payload that it posts. Power-on
 * builds a registration request carrying the device name, and config is a plain GET. Each message
 * type sets its own retry and reliability flags. ConfigRspMsg yields status -1 and empty data for
 * a malformed or missing body, and empty data for the refused 403 case.
 */
package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import app.http2.HttpMessage;
import app.http2.HttpMethods;
import json.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {
    @Before
    public void init() {
        AcornManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void conditionChangePacksItsConditionsAndPostsThemAsJson() {
        ConditionChangeMsg msg = new ConditionChangeMsg("j1");
        msg.setCondition(TriStateFlag.YES, TriStateFlag2.UNKNOWN, TriStateOption.NO, TriStateValue.UNKNOWN, TriStateSetting.UNKNOWN,
            InterruptCause.UNKNOWN, PermissionState.UNKNOWN, PermissionState.DENIED, ConformanceLevel.UNMANAGED);

        // The record sits under stl and then under ApplicationKey.getKey(); its cnd field holds
        // the packed conditions.
        JsonObject record = new JsonObject(msg.getPayloadJson()).getObject("stl").getObject(ApplicationKey.getKey());
        // Expected is 2 shifted by 18 plus 1 shifted by 12 plus 2, that is 524288 + 4096 + 2 =
        // 528386.
        assertEquals((2 << 18) + (1 << 12) + 2, record.getInt("cnd"));
        assertEquals("j1", record.getString("juuid"));
        assertTrue(msg.isDriving());
        // The path gets a ts query parameter after the state segment, and the body is exactly the
        // payload JSON.
        HttpMessage request = msg.buildRequest("e1", msg.getAppId());
        assertTrue(request.getApi(), request.getApi().startsWith("/A/j/pe/state/e1?ts="));
        assertEquals(HttpMethods.POST, request.getMethod());
        assertEquals(msg.getPayloadJson(), request.getStringBody());
    }

    @Test
    public void registrationIsASignedRegistrationRequestAndConfigurationAPlainGet() {
        PowerOnMessage powerOn = new PowerOnMessage();
        powerOn.setDeviceName("pixel");
        HttpMessage registration = powerOn.buildRequest("e1", powerOn.getAppId());
        // Registration goes under /K/j/ce/reg/ with a query string, is flagged as a registration,
        // and carries the device name as dn.
        assertTrue(registration.getApi().startsWith("/K/j/ce/reg/e1?"));
        assertTrue(registration.isRegistration());
        assertEquals("pixel", new JsonObject(registration.getStringBody()).getString("dn"));

        HttpMessage config = new ConfigMsg().buildRequest("e1", "a");
        assertEquals(HttpMethods.GET, config.getMethod());
        // The GET carries no entity, reported as type 0.
        assertEquals(0, config.getEntityType());
        // Config is neither a registration nor retryable, global provision is retryable, and
        // report is reliable.
        assertFalse(config.isRegistration() || config.isRetryable());
        assertTrue(new GlobalProvisionMsg().buildRequest("e1", "a").isRetryable());
        assertTrue(new ReportMsg().buildRequest("e1", "a").isReliable());
    }

    @Test
    public void aResponseIsParsedOnlyFromAWellFormedBody() {
        ConfigRspMsg ok = new ConfigRspMsg(200, "{\"status\":200,\"msg\":\"ok\",\"data\":{\"OPOI\":\"600\"}}");
        assertEquals(200, ok.getStatus());
        assertEquals("600", ok.getData().getString("OPOI"));

        // A truncated body gives -1 and empty data rather than an exception.
        ConfigRspMsg malformed = new ConfigRspMsg(200, "{\"status\":200,\"data\":");
        assertEquals(-1, malformed.getStatus());
        assertEquals(0, malformed.getData().length());

        ConfigRspMsg refused = new ConfigRspMsg(200, "{\"status\":403,\"msg\":\"no\",\"data\":{\"OPOI\":\"1\"}}");
        assertEquals(403, refused.getStatus());
        assertFalse(refused.getData().has("OPOI"));
        // A zero code with a null body also gives -1.
        assertEquals(-1, new ConfigRspMsg(0, null).getStatus());
    }
}
