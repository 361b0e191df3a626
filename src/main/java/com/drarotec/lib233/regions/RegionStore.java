package com.drarotec.lib233.regions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the number of beacons seen per region in the "BeaconRegionCounts" preferences, for
 * diagnostics.
 */
class RegionStore {
	private final Context context;
	private SharedPreferences prefs;

	RegionStore(Context context) {
		this.context = context;
	}

	void load() {
		prefs = context.getSharedPreferences("BeaconRegionCounts", Context.MODE_PRIVATE);
	}

	/**
	 * Replaces the stored counts with the given region name to count map.
	 */
	void save(Map counts) {
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit().clear();
		Iterator it = counts.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			editor.putInt((String) entry.getKey(), ((Integer) entry.getValue()).intValue());
		}
		editor.apply();
	}

	void close() {
		prefs = null;
	}
}
