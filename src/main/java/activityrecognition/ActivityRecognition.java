package activityrecognition;

import android.content.Context;

import activityrecognition.impl.ActivityRecognitionApiImpl;
import activityrecognition.impl.ActivityRecognitionClientImpl;
import app.result.ApiConstant;

public abstract class ActivityRecognition {
    /**
     * Creates a new client on every call; nothing is cached.
     */
    public static ActivityRecognitionClient getClient(Context applicationContext) {
        return new ActivityRecognitionClientImpl(applicationContext);
    }

    /**
     * Both fields are shared by all callers.
     */
    public static final ApiConstant apiConstant = ActivityRecognitionClientImpl.API;
    public static final ActivityRecognitionApi activityRecognitionApi = new ActivityRecognitionApiImpl();
}
