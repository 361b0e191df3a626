package zone;

import acorn.core.LibraryLoader;
import android.content.Context;
import android.net.wifi.WifiManager;
import app.store.EventSource;
import store.WakeLock;

/**
 * The platform services the zone tasks use: named wake locks, the WiFi state and sensor sources.
 */
abstract class Platform {

	/**
	 * @param acquire take the lock now
	 */
	static WakeLock acquireWakeLock(String name, boolean acquire) {
		return LibraryLoader.getLibrary().openStore(name, acquire);
	}

	static WifiManager getConnectivity() {
		Context context = (Context) LibraryLoader.getLibrary().getContext();
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * @return the named source, e.g. "significantMotionSensor", or null for an unknown name.
	 */
	static EventSource getSensorSource(String name) {
		return LibraryLoader.getLibrary().openConnection(name);
	}
}
