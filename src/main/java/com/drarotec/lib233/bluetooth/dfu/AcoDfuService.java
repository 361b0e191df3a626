/*
 * Configures the update service that the screen starts: its notifications open
 * AcoDfuNotificationActivity, and debug mode is reported as off.
 */
package com.drarotec.lib233.bluetooth.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class AcoDfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return AcoDfuNotificationActivity.class;
	}

	@Override
	protected boolean isDebug() {
		return false;
	}
}
