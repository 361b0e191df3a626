package scanning;

import app.region.BeaconIdentifier;
import app.region.RegionListener;

/**
 * Monitors beacon regions: the handle addRegion returns is handed back to removeRegion.
 */
public interface RegionScanner {
    void start();

    Object addRegion(String requestId, BeaconIdentifier beaconRequest, RegionListener listener);

    void checkRegionState(String requestId);

    void removeRegion(String requestId, Object regionId);

    boolean containsRegion(String requestId);

    void close();
}
