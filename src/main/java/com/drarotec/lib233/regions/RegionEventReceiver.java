/*
 * Forwards region broadcasts to the RegionManager instance, or queues them with
 * RegionManager.enqueueEarly while getInstance returns null, so events arriving before the manager
 * exists are kept. The boolean "entering" extra chooses an enter or exit event for the named
 * region, and an intent without that extra becomes an unknown event.
 */
package com.drarotec.lib233.regions;

import android.content.Context;
import android.content.Intent;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import app.defect.AppLogger;
import app.defect.Subsystem;

public class RegionEventReceiver extends MAMBroadcastReceiver {
	
	@Override
	public void onMAMReceive(Context context, Intent intent) {
    	RegionManager regionManager = RegionManager.getInstance();
    	String regionName = intent.getStringExtra("regionName");
    	if (intent.hasExtra("entering")) {
	    	if (intent.getBooleanExtra("entering", false)) {
	    		if (regionManager == null) {
	    	    	AppLogger.info(Subsystem.REGIONS, RegionEventReceiver.class, "queuing proximity enter event for region: " + regionName);
	    			RegionManager.enqueueEarly(new RegionManager.EnterEvent(regionName));
	    		} else {
	    			regionManager.onEnterEvent(regionName);
	    		}
	    	} else {
	    		if (regionManager == null) {
	    	    	AppLogger.info(Subsystem.REGIONS, RegionEventReceiver.class, "queuing proximity exit event for region: " + regionName);
	    			RegionManager.enqueueEarly(new RegionManager.ExitEvent(regionName));
	    		} else {
	    			regionManager.onExitEvent(regionName);
	    		}
	    	}
    	} else {
    		if (regionManager == null) {
    	    	// This branch logs under AcoRegionsAlarmReceiver's class. The region name here is
    	    	// null if the intent carries no regionName extra.
    	    	AppLogger.info(Subsystem.REGIONS, AcoRegionsAlarmReceiver.class, "queuing alarm event for regions");
    			RegionManager.enqueueEarly(new RegionManager.UnknownEvent(regionName));
    		} else {
    			regionManager.onUnknownEvent(regionName);
    		}
    	}
	}
}
