/*
 * Relays status, completion and onError requests from the motion service to the status callback of
 * the loaded library. Only onStatus also stores its value, in the persisted vehicle fusion
 * frequency, before forwarding it.
 */
package app.motion;

import acorn.core.LibraryLoader;
import app.registry.PersistedValue;
import app.store.StatusCallback;

/**
 * Forwards the requested sensor frequency and start/stop requests to the
 * library's status callback and persists the requested vehicle fusion frequency.
 */
public class SensorFrequencies implements StatusCallback {
    /**
     * Persisted under a fixed key with an initial value of 0; the only one of the four values this
     * class writes.
     */
    private final PersistedValue vehicleFusionFrequency =
            new PersistedValue("vehicleFusionFrequencyHz", 0);
    @SuppressWarnings("unused")
    private final PersistedValue accelerometerFrequency =
            new PersistedValue("accelerometerFrequencyHz", 0);
    @SuppressWarnings("unused")
    private final PersistedValue gyroFrequency =
            new PersistedValue("gyroFrequencyHz", 0);
    @SuppressWarnings("unused")
    private final PersistedValue gravityFrequency =
            new PersistedValue("gravityFrequencyHz", 0);

    @Override
    public void onStatus(final int status) {
        this.vehicleFusionFrequency.set(status);
        // The value is stored before forwarding, so it is already set even if the callback throws.
        LibraryLoader.getLibrary().getStatusCallback().onStatus(status);
    }

    @Override
    public void onComplete() {
        LibraryLoader.getLibrary().getStatusCallback().onComplete();
    }

    @Override
    public void onError(final RawSampleListener request) {
        LibraryLoader.getLibrary().getStatusCallback().onError(request);
    }
}
