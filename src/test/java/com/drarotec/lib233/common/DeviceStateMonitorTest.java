/*
 * Checks that the device state monitor turns Android signals into named system events for
 * listeners registered under the ACORN task. Each test starts an open, activated ACORN task and
 * registers a queue as the listener for one event name. It then drives a signal, either a power
 * broadcast or phone call state changes, and runs the Robolectric main looper so that posted work
 * executes. Finally it polls the queue. The finally blocks set the monitor enabled again and close
 * the task, so later tests in the same process start from that state.
 */
package com.drarotec.lib233.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import acorn.core.ProvisionStateMachine;
import acorn.core.SystemEvent;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.store.Registry;
import app.task.TaskId;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateMonitorTest {

    /** The engine's ACORN task, open and active, which the system events reach. */
    private static ProvisionStateMachine startAcornTask() {
        // The engine is initialised with the Robolectric application before the task is created,
        // and the tests later read the library's context and executor through LibraryLoader.
        AcornManager.init(RuntimeEnvironment.getApplication());
        ProvisionStateMachine acornTask = new ProvisionStateMachine();
        acornTask.isOpen();
        acornTask.activate();
        return acornTask;
    }

    @Test
    public void powerConnectedReachesTheAcornTaskAsASystemEvent() throws Exception {
        ProvisionStateMachine acornTask = startAcornTask();
        Registry monitor = LibraryLoader.getLibrary().getExecutor();
        monitor.isEnabled();
        try {
            BlockingQueue<SystemEvent> events = new LinkedBlockingQueue<>();
            // The queue's add method is the listener, so the test thread can wait for a delivered
            // event with a timeout instead of a fixed sleep.
            monitor.registerWith("com.drarotec.event.power.connected", TaskId.ACORN, events::add);

            Context context = (Context) LibraryLoader.getLibrary().getContext();
            context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            // Robolectric runs the main looper only when told to, so the broadcast receiver runs
            // here, before the poll.
            shadowOf(Looper.getMainLooper()).idle();

            // Waits at most five seconds; a null means no event arrived, and assertNotNull fails.
            SystemEvent event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(event);
            assertEquals("com.drarotec.event.power.connected", event.getEventName());
        } finally {
            monitor.setEnabled(true);
            acornTask.close(true);
        }
    }

    @Test
    public void aRingThatEndsBeforeTheDelayedCallInLeavesNoCallActive() throws Exception {
        ProvisionStateMachine acornTask = startAcornTask();
        DeviceStateMonitor monitor = (DeviceStateMonitor) LibraryLoader.getLibrary().getExecutor();
        monitor.isEnabled();
        try {
            BlockingQueue<SystemEvent> events = new LinkedBlockingQueue<>();
            monitor.registerWith("com.drarotec.event.call.in", TaskId.ACORN, events::add);
            // one of this app's notification listeners is enabled, so the call-in waits a second
            Context context = (Context) LibraryLoader.getLibrary().getContext();
            Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                    context.getPackageName() + "/" + context.getPackageName() + ".Listener");
            PhoneCallStateListener phone = new PhoneCallStateListener(monitor);

            // Ringing is followed at once by idle, then two seconds of looper time pass, which is
            // more than the one-second wait, so a delayed call-in would have run by now.
            phone.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
            phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            assertFalse(monitor.isCallActive());
            // The poll must stay empty for one second: the call ended before the delay ran out, so
            // no call-in event may be delivered.
            assertNull(events.poll(1, TimeUnit.SECONDS));
        } finally {
            monitor.setEnabled(true);
            acornTask.close(true);
        }
    }
}
