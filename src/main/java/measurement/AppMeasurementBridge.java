/*
 * Forwards event logging and user-property updates unchanged to an AnalyticsConnector supplied at
 * construction.
 */
package measurement;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

public class AppMeasurementBridge {
    private final AnalyticsConnector measurementApi;

    public AppMeasurementBridge(AnalyticsConnector api) {
        measurementApi = api;
    }

    /**
     * name fills the connector's origin parameter and eventName the event name; the bundle is
     * passed on as given.
     */
    public void logEvent(String name, String eventName, Bundle params) {
        measurementApi.logEvent(name, eventName, params);
    }

    /**
     * As with logEvent, name is the origin and propertyName the property being set.
     */
    public void setUserProperty(String name, String propertyName, Object value) {
        measurementApi.setUserProperty(name, propertyName, value);
    }
}
