package com.drarotec.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lib.core.common.flux.FluxConstants;
import lib.core.common.prefs.PreferenceStore;
import lib.core.common.state.FluxStateFactory;
import lib.core.common.settings.Setting;

/** Receives flux context broadcasts.
 * Stores the provided context and sample interval and saves the matching flux state.
 */

public class AgsContextReceiver extends BroadcastReceiver {
    private Setting fluxContextSetting  = new Setting("fluxContext", FluxConstants.DEFAULT_CONTEXT);
    private Setting sampleIntervalSetting  = new Setting("curSampleInterval", 0L);
    private PreferenceStore fluxStateStore = PreferenceStore.getInstance();

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Missing extras fall back to DEFAULT_CONTEXT and an interval of 0, and those defaults are
        // stored just like real values.
        int context = intent.getIntExtra("context", FluxConstants.DEFAULT_CONTEXT);
        long sampleInterval  = intent.getLongExtra("interval", 0L);

        fluxContextSetting.set(context);
        sampleIntervalSetting.set(sampleInterval);

        // The saved state is built from the same context value stored above, so both describe one
        // context.
        fluxStateStore.put("FluxState", FluxStateFactory.forContext(context).serialize());
        fluxStateStore.apply();
    }
}
