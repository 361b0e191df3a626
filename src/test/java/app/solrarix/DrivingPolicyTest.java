/*
 * Drives DrivingPolicy through registry writes and system events and reads its reactions from a
 * RecordingSink by label. Each test starts from a reset registry with call restriction on and one
 * allowed contact stored. drive() writes drivingState, which the policy reacts to without any
 * event being sent, and phone() delivers a call or device event with the number as its extra.
 */
package app.solrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import acorn.core.SystemEvent;
import app.messages.MotionState;
import app.messages.TriStateFlag;
import app.messages.TriStateValue;
import app.registry.PersistedValue;
import app.registry.Registry;
import app.task.TaskId;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrivingPolicyTest {
    private final RecordingSink sink = new RecordingSink();
    private DrivingPolicy policy;

    @Before
    public void open() {
        AcornManager.init(RuntimeEnvironment.getApplication());
        Registry.getInstance().reset(true);
        // MCME: calls the policy restricts are ended.
        new PersistedValue("MCME", false).set(true);
        // The stored contact carries a +1 country prefix that the incoming calls below omit, so
        // these tests also require numbers to match without it.
        new PersistedValue("AcornCallFilter", "[]").set("[{\"number\":\"+16045551234\",\"name\":{\"displayName\":\"Ann\"}}]");
        policy = new DrivingPolicy(sink);
        assertTrue(policy.isOpen());
    }

    @After
    public void close() {
        policy.close(true);
    }

    /**
     * A fresh PersistedValue on the key is enough here because the policy follows the registry
     * entry itself, as the curtain counted right after drive(YES) shows.
     */
    private void drive(TriStateFlag flag) {
        new PersistedValue("drivingState", 0).set(flag.getValue());
    }

    private void phone(String event, String number) {
        policy.onEvent(new SystemEvent(policy, event, number));
    }

    @Test
    public void driveStartRaisesTheCurtainAndEndsARestrictedCallAndDriveStopLiftsBoth() {
        drive(TriStateFlag.YES);
        assertEquals(1, sink.count("curtain"));

        phone("com.drarotec.event.call.in", "5550001");
        assertEquals("a restricted call while driving is ended", 1, sink.count("endCall"));
        assertEquals("the caller gets the auto reply only when enabled", 0, sink.count("reply 5550001"));

        drive(TriStateFlag.NO);
        assertEquals(1, sink.count("lift"));

        phone("com.drarotec.event.call.disconnect", "");
        phone("com.drarotec.event.call.in", "5550002");
        assertEquals("no call is ended once the drive stopped", 1, sink.count("endCall"));
    }

    @Test
    public void aCallFromAnAllowedContactGoesThroughWhileDriving() {
        drive(TriStateFlag.YES);

        phone("com.drarotec.event.call.in", "6045551234");

        assertEquals(0, sink.count("endCall"));
        assertEquals(0, sink.count("lift"));
    }

    @Test
    public void aContactStoredWithoutANameIsStillAllowed() {
        // Overwrites the setup's contact with one that has no name object, leaving only the
        // number.
        new PersistedValue("AcornCallFilter", "[]").set("[{\"number\":\"+16045551234\"}]");
        drive(TriStateFlag.YES);

        phone("com.drarotec.event.call.in", "6045551234");

        assertEquals(0, sink.count("endCall"));
    }

    @Test
    public void endOfDriveLiftsTheCurtainAndMovingAgainRelocks() {
        drive(TriStateFlag.YES);
        phone("com.drarotec.event.device.locked", "");

        policy.handleUnknownMessage(TaskId.ANON, new DrivingPolicy.CarKitEvent());
        assertEquals(1, sink.count("lift"));

        // fluxContext is written directly, so the relock must come from this registry change
        // alone.
        new PersistedValue("fluxContext", 0).set(MotionState.MOVING.getValue());
        assertEquals("moving again ends the end of drive", 2, sink.count("curtain"));
    }

    @Test
    public void aPassengerIsUnlockedUntilTheDriveStopsAndThenCountsAsDriver() {
        drive(TriStateFlag.YES);
        phone("com.drarotec.event.device.locked", "");

        // A passenger report lifts the curtain and sets passengerState to YES. Drive NO then
        // resets it to NO without raising a further curtain, so the count stays at the first one.
        policy.handleUnknownMessage(TaskId.ANON, new DrivingPolicy.PassengerEvent());
        assertEquals(1, sink.count("lift"));
        assertEquals(TriStateValue.YES.getValue(), new PersistedValue("passengerState", 0).getInt());

        phone("com.drarotec.event.call.in", "5550001");
        assertEquals("calls are not restricted for a passenger", 0, sink.count("endCall"));

        drive(TriStateFlag.NO);
        assertEquals(TriStateValue.NO.getValue(), new PersistedValue("passengerState", 0).getInt());
        assertEquals(1, sink.count("curtain"));
    }
}
