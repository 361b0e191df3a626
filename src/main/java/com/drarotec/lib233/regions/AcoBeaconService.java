package com.drarotec.lib233.regions;

import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

/**
 * Receives the BLE scan results that the scanner delivers to its PendingIntent and hands them on,
 * with their extras, as a "com.cogosense.action.scan.result" broadcast to BeaconRegionMonitor.
 */
public class AcoBeaconService extends MAMBroadcastReceiver {

	@Override
	public void onMAMReceive(Context context, Intent intent) {
		Intent result = new Intent("com.cogosense.action.scan.result");
		result.setPackage(context.getPackageName());
		if (intent.getExtras() != null) {
			result.putExtras(intent.getExtras());
		}
		context.sendBroadcast(result);
	}
}
