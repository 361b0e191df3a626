package activityrecognition.impl;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.tasks.Task;

import activityrecognition.ActivityRecognitionClient;

/**
 * Hands the requests to the Play services activity recognition client.
 */
public class ActivityRecognitionClientImpl implements ActivityRecognitionClient {
    public static final Api API = ActivityRecognition.API;

    private final com.google.android.gms.location.ActivityRecognitionClient client;

    public ActivityRecognitionClientImpl(Context context) {
        client = ActivityRecognition.getClient(context);
    }

    @Override
    public Task requestActivityUpdates(long detectionIntervalMillis, PendingIntent pendingIntent) {
        return client.requestActivityUpdates(detectionIntervalMillis, pendingIntent);
    }

    @Override
    public Task removeActivityUpdates(PendingIntent pendingIntent) {
        return client.removeActivityUpdates(pendingIntent);
    }
}
