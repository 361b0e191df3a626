/*
 * Checks the machines of DrivingPolicy one at a time. UiPolicy and TaskPolicy are built on an
 * opened, activated policy and fed events directly, while the call machine is driven through the
 * policy's onEvent and handleUnknownMessage. Timed transitions are reached by advancing
 * Robolectric's system clock in await, and state() reads a machine's state by feeding it a probe
 * event and naming the result.
 */
package app.solrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import app.registry.Registry;
import fsm.Event;
import fsm.StateId;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The three machines of the driving policy, each hosted by a running policy task.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyRulesTest {
    private final RecordingSink sink = new RecordingSink();
    private DrivingPolicy policy;

    @Before
    public void open() {
        AcornManager.init(RuntimeEnvironment.getApplication());
        Registry.getInstance().reset(true);
        policy = new DrivingPolicy(sink);
        assertTrue(policy.isOpen());
        assertTrue(policy.activate());
    }

    @After
    public void close() {
        policy.close(true);
    }

    private static String name(StateId id) {
        return id.getName();
    }

    /**
     * Each of up to 100 rounds advances the simulated clock by 100 ms and sleeps 50 ms so work on
     * other threads can run. That allows about 10 s of simulated time before the final assert
     * fails.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The probe is handled like any other event, so it has to be one that leaves the awaited state
     * unchanged; ScreenOnEvent and TaskActiveEvent serve here.
     */
    private static String state(fsm.StateMachine machine, Event probe) {
        return name(machine.handleEvent(probe));
    }

    @Test
    public void uiPolicyStatesTransitionsAndGuards() {
        UiPolicy ui = new UiPolicy(policy);
        ui.initialise();
        // Order matters: each expectation depends on the state left by the step before, and the
        // run ends back at UNMANAGED after the emergency.
        assertEquals("events other than drive start are not taken while unmanaged", "UNMANAGED", name(ui.handleEvent(new ScreenOnEvent())));
        assertEquals("REGULATING", name(ui.handleEvent(new DriveStartEvent())));
        assertEquals("MANAGED", name(ui.handleEvent(new LockEvent())));
        assertEquals("approved actions hold every other event", "APPROVED", name(ui.handleEvent(new ApprovedActionInvokedEvent())));
        assertEquals("APPROVED", name(ui.handleEvent(new DriveStopEvent())));
        assertEquals("MANAGED", name(ui.handleEvent(new ApprovedActionDoneEvent())));
        assertEquals("EOD", name(ui.handleEvent(new EodInvokedEvent())));
        assertEquals("MANAGED", name(ui.handleEvent(new MoveStartEvent())));
        assertEquals("VIOLATION", name(ui.handleEvent(new RestrictedCallEvent())));
        assertEquals("MANAGED", name(ui.handleEvent(new ScreenOffEvent())));
        assertEquals("UNMANAGED", name(ui.handleEvent(new EmergencyInitiatedEvent())));

        // Writing PDSEDB false turns off end of drive for a second run through the machine, which
        // starts again from UNMANAGED.
        new app.registry.PersistedValue("PDSEDB", true).set(false);
        ui.handleEvent(new DriveStartEvent());
        ui.handleEvent(new LockEvent());
        assertEquals("end of drive needs it enabled", "MANAGED", name(ui.handleEvent(new EodInvokedEvent())));
        assertEquals("PASSENGER", name(ui.handleEvent(new PassengerInvokedEvent())));
        assertEquals("UNMANAGED", name(ui.handleEvent(new DriveStopEvent())));
    }

    @Test
    public void theUnlockingTimerLeadsToViolationWhereTheRelockTimerKeepsNotifying() {
        UiPolicy ui = new UiPolicy(policy);
        ui.initialise();
        assertEquals("REGULATING", name(ui.handleEvent(new DriveStartEvent())));
        // The phone in use: screen on, unlocked and another app in front.
        for (String event : new String[] {"backlight.on", "device.unlocked", "focus.background"}) {
            policy.onEvent(new acorn.core.SystemEvent(policy, "com.drarotec.event." + event));
        }
        // 3000 of the 5000 ms pass here. Since the move start must not restart the count, about
        // 2000 ms more, some 20 await rounds, reach violation.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        assertEquals("movement does not restart the unlocking timer", "REGULATING", name(ui.handleEvent(new MoveStartEvent())));

        // maxWaitMillis (5000) after the drive start the phone is in violation.
        await(() -> "VIOLATION".equals(state(ui, new ScreenOnEvent())));
        // The intercept count is taken once violation is reached, so the next await passes only on
        // a notice sent after that.
        int notices = sink.count("intercept");
        // Each relock timeout (2000) keeps violation and notifies the user again.
        await(() -> sink.count("intercept") > notices);
        assertEquals("VIOLATION", state(ui, new ScreenOnEvent()));
    }

    @Test
    public void taskPolicyFollowsAnApprovedAppAndTimesOutItsLaunch() {
        TaskPolicy tasks = new TaskPolicy(policy);
        tasks.initialise();
        // The invocation records a launch of the package in the sink. Launched, active, inactive,
        // backgrounded and terminated then step through the app's lifecycle back to IDLE.
        assertEquals("LAUNCHING", name(tasks.handleEvent(new TaskInvokedEvent("com.example.maps", "launch"))));
        assertEquals(1, sink.count("launch com.example.maps"));
        assertEquals("RUNNING", name(tasks.handleEvent(new TaskLaunchedEvent("com.example.maps", 1))));
        assertEquals("ACTIVE", name(tasks.handleEvent(new TaskActiveEvent("com.example.maps", 1))));
        assertEquals("INACTIVE", name(tasks.handleEvent(new TaskInactiveEvent())));
        assertEquals("BACKGROUND", name(tasks.handleEvent(new TaskBackgroundedEvent())));
        assertEquals("IDLE", name(tasks.handleEvent(new TaskTerminatedEvent("com.example.maps"))));

        // The second launch gets no launched event, so only the launch timeout can return the
        // machine to IDLE; TaskActiveEvent without a package serves as the probe.
        assertEquals("LAUNCHING", name(tasks.handleEvent(new TaskInvokedEvent("com.example.maps", "launch"))));
        await(() -> "IDLE".equals(state(tasks, new TaskActiveEvent())));
    }

    @Test
    public void callPolicyTracksIncomingOutgoingAndApprovedDialling() {
        // An incoming call is answered and ended: connect reports the call active once and
        // disconnect reports one hangup.
        String[] in = {"call.in", "call.connect", "call.disconnect"};
        for (String event : in) {
            policy.onEvent(new acorn.core.SystemEvent(policy, "com.drarotec.event." + event, "5550001"));
        }
        assertEquals(1, sink.count("callActive true"));
        assertEquals(1, sink.count("hangup"));

        policy.onEvent(new acorn.core.SystemEvent(policy, "com.drarotec.event.call.out", "5550002"));
        assertEquals("an outgoing call counts as answered at once", 2, sink.count("callActive true"));
        policy.onEvent(new acorn.core.SystemEvent(policy, "com.drarotec.event.call.disconnect", ""));
        assertEquals(2, sink.count("hangup"));

        // The service signal makes the policy dial. The later incoming call must change nothing
        // the sink records.
        policy.handleUnknownMessage(app.task.TaskId.ANON, new DrivingPolicy.ServiceSignalEvent("5550003"));
        assertEquals("an approved number is dialled", 1, sink.count("dial 5550003"));
        policy.onEvent(new acorn.core.SystemEvent(policy, "com.drarotec.event.call.in", "5550004"));
        assertEquals("no incoming call is taken while dialling", 2, sink.count("callActive true"));
    }
}
