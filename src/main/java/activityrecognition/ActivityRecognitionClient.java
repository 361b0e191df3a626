/*
 * Client contract: request activity updates at an interval to a PendingIntent, and remove them for
 * that PendingIntent.
 */
package activityrecognition;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

public interface ActivityRecognitionClient {
    public abstract Task requestActivityUpdates(long detectionIntervalMillis, PendingIntent pendingIntent);

    public abstract Task removeActivityUpdates(PendingIntent pendingIntent);
}
