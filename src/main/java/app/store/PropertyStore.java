/*
 * Declares a connectable property store with put, set, remove, flush, release and close.
 * getProperty looks up a key with a BeaconIdentifier, and getValue looks one up with a GeoPosition
 * and a float range; both lookups also take a RegionListener.
 */
package app.store;

import app.region.BeaconIdentifier;
import app.region.RegionListener;
import app.meltevan.GeoPosition;

public interface PropertyStore {
    void close();

    boolean isConnected();

    void flush();

    void release();

    void remove(String str);

    void put(String str, Object obj);

    Object getProperty(String str, BeaconIdentifier identifier, RegionListener listener);

    void setProperty(String str, Object obj);

    Object getValue(String str, GeoPosition position, float range, RegionListener listener);
}
