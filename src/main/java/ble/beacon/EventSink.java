package ble.beacon;

import acorn.core.LibraryLoader;

import java.util.HashMap;

/**
 * Publishes a beacon event, such as an incoming call seen by the vehicle, to the rest of the
 * program as a broadcast of that name with the map's values as extras.
 */
abstract class EventSink {

    static void sendEvent(String name, HashMap extras) {
        LibraryLoader.getLibrary().logEvent(name, extras);
    }
}
