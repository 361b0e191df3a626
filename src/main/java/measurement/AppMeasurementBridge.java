package measurement;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.U0_2;

/**
 * Every call goes to the wrapped API with the caller's arguments in the same order.
 */
public class AppMeasurementBridge {
    private final U0_2 measurementApi;

    public AppMeasurementBridge(U0_2 api) {
        measurementApi = api;
    }

    public void logEvent(String name, String eventName, Bundle params) {
        measurementApi.E(name, eventName, params);
    }

    public void setUserProperty(String name, String propertyName, Object value) {
        // The trailing true is fixed here, so callers cannot choose it.
        measurementApi.d(name, propertyName, value, true);
    }
}
