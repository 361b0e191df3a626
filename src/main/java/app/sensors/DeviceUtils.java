package app.sensors;

import acorn.core.LibraryLoader;
import store.WakeLock;

/**
 * Device locks and sensors, as the platform library has them.
 */
final class DeviceUtils {
    private DeviceUtils() {
    }

    static WakeLock acquireLock(String name, boolean create) {
        return LibraryLoader.getLibrary().openStore(name, create);
    }

    static boolean hasSensor(String name) {
        return LibraryLoader.getLibrary().hasFeature(name);
    }
}
