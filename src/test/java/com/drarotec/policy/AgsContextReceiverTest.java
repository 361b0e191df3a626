/*
 * Calls the context receiver's onReceive directly with intents and reads back what it stored: an
 * int context and a long interval as persisted values, and a flux state line in the diagnostic
 * registry's sorted dump.
 */
package com.drarotec.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import android.content.Intent;
import app.registry.PersistedValue;
import diagnostics.DiagnosticRegistry;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgsContextReceiverTest {

    private void receive(Intent intent) {
        new AgsContextReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    private void assertStored(int context, long interval, String fluxState) {
        assertEquals(context, new PersistedValue("fluxContext", 0).getInt());
        assertEquals(interval, new PersistedValue("curSampleInterval", 0L).getLong());
        assertTrue(Arrays.asList(DiagnosticRegistry.getInstance().dumpSorted()).contains("FluxState: " + fluxState));
    }

    @Test
    public void contextBroadcastStoresContextIntervalAndFluxStateAndMissingExtrasStoreTheDefaults() {
        AcornManager.init(RuntimeEnvironment.getApplication());

        // Context 2 with interval 5000 must be stored together with flux state MOVING.
        receive(new Intent().putExtra("context", 2).putExtra("interval", 5000L));
        assertStored(2, 5000L, "MOVING");

        // An intent with no extras must overwrite the earlier values with 0, 0 and UNKNOWN rather
        // than keep them.
        receive(new Intent());
        assertStored(0, 0L, "UNKNOWN");
    }
}
