/*
 * Entry point for activity recognition: getClient builds a new ActivityRecognitionClientImpl on
 * every call, and two constants re-expose the implementation's Api key and the Play services
 * ActivityRecognitionApi.
 */
package activityrecognition;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import activityrecognition.impl.ActivityRecognitionClientImpl;
import com.google.android.gms.location.ActivityRecognitionApi;

public abstract class ActivityRecognition {
    public static ActivityRecognitionClient getClient(Context applicationContext) {
        return new ActivityRecognitionClientImpl(applicationContext);
    }

    public static final Api apiConstant = ActivityRecognitionClientImpl.API;
    public static final ActivityRecognitionApi activityRecognitionApi = com.google.android.gms.location.ActivityRecognition.ActivityRecognitionApi;
}
