package com.drarotec.lib233.regions;

import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

/**
 * Target of the periodic region check alarm: pokes RegionManager to check every region against a
 * fresh fix, or queues the poke until it exists.
 */
public class AcoRegionsAlarmReceiver extends MAMBroadcastReceiver {

	@Override
	public void onMAMReceive(Context context, Intent intent) {
		RegionManager regionManager = RegionManager.getInstance();
		if (regionManager == null) {
			RegionManager.enqueueEarly(new RegionManager.PokeEvent());
		} else {
			regionManager.poke();
		}
	}
}
