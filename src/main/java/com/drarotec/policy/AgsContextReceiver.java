package com.drarotec.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.messages.MotionState;
import app.registry.PersistedValue;
import diagnostics.DiagnosticRegistry;
import flux.FluxDefaults;

/** Receives flux context broadcasts.
 * Stores the provided context and sample interval and saves the matching flux state.
 */

public class AgsContextReceiver extends BroadcastReceiver {
    private PersistedValue fluxContextSetting  = new PersistedValue("fluxContext", FluxDefaults.CONTEXT);
    private PersistedValue sampleIntervalSetting  = new PersistedValue("curSampleInterval", 0L);
    private DiagnosticRegistry fluxStateStore = DiagnosticRegistry.getInstance();

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Missing extras fall back to DEFAULT_CONTEXT and an interval of 0, and those defaults are
        // stored just like real values.
        int context = intent.getIntExtra("context", FluxDefaults.CONTEXT);
        long sampleInterval  = intent.getLongExtra("interval", 0L);

        fluxContextSetting.set(context);
        sampleIntervalSetting.set(sampleInterval);

        // The saved state is built from the same context value stored above, so both describe one
        // context.
        fluxStateStore.setString("FluxState", MotionState.fromCode(context).getName());
        fluxStateStore.stop();
    }
}
