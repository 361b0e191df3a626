/*
 * Runs two Robolectric tests against the application. One tracks which tasks EventDispatcher holds
 * through initialize, start, startEngine and shutdown. The other moves the persisted
 * "provisionedState" value between 0 and 2 with SessionUtils.
 */
package acorn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.registry.PersistedValue;
import app.registry.Registry;
import app.task.EventDispatcher;
import app.task.TaskId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcornManagerTest {

    @Test
    public void startArmsOtaAndShutdownStopsEveryTask() {
        AcornManager acorn = AcornManager.init(RuntimeEnvironment.getApplication());
        EventDispatcher tasks = EventDispatcher.getInstance();

        try {
            assertTrue(acorn.initialize(true));
            assertNotNull(tasks.lookup(TaskId.ACORN));
            // initialize alone registers the ACORN task; the RES task appears only once start
            // runs.
            assertNull("no resource sync before start", tasks.lookup(TaskId.RES));

            assertTrue(acorn.start(false));
            assertTrue(acorn.isOtaRunning());
            assertNotNull(tasks.lookup(TaskId.OTA));
            assertNotNull(tasks.lookup(TaskId.RES));
            // start returns false while the first start still holds.
            assertFalse("a second start is refused", acorn.start(false));
            acorn.startEngine();
            assertNotNull(tasks.lookup(TaskId.CE));
        } finally {
            acorn.shutdown();
        }
        assertFalse(acorn.isOtaRunning());
        assertNull(tasks.lookup(TaskId.RES));
        assertNull(tasks.lookup(TaskId.CE));
        assertNull(tasks.lookup(TaskId.ACORN));
    }

    @Test
    public void provisioningMovesFromUnprovisionedToProvisionedAndBack() {
        AcornManager.init(RuntimeEnvironment.getApplication());
        // Removing the key first makes the test start from the default, whatever earlier tests
        // stored.
        Registry.getInstance().remove("provisionedState");
        assertEquals(0, new PersistedValue("provisionedState", 0).getInt());

        SessionUtils.markProvisioned();
        assertEquals(2, new PersistedValue("provisionedState", 0).getInt());
        assertTrue(Registry.getInstance().isPersistent("provisionedState"));

        SessionUtils.resetProvisionedState();
        assertEquals(0, new PersistedValue("provisionedState", 0).getInt());

        SessionUtils.markProvisioned();
        SessionUtils.clearProvisionedState();
        // Unlike reset, which the test only checks reads back as 0, clear removes the key
        // outright, so the reader falls back to its default 0.
        assertFalse(Registry.getInstance().contains("provisionedState"));
        assertEquals(0, new PersistedValue("provisionedState", 0).getInt());
    }
}
