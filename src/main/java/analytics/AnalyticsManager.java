package analytics;

import android.content.Context;

/**
 * Holds the application context that the app's analytics events are reported with.
 */
public class AnalyticsManager {
    private static final AnalyticsManager instance = new AnalyticsManager();

    private Context context;

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
