package com.drarotec.lib233.bluetooth.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on the DFU progress notification. When the progress screen is still open below
 * it, closing this one shows it again; otherwise the app's start screen is opened.
 */
public class AcoDfuNotificationActivity extends Activity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTaskRoot()) {
			final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (intent != null) {
				startActivity(intent);
			}
		}
		finish();
	}
}
