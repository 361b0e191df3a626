package activity.moving;

import acorn.core.FluxStateController;
import acorn.core.SessionUtils;
import acorn.core.TrigFunctions;
import app.activation.ActivationHelper;
import app.task.TaskId;
import app.defect.AppLogger;
import app.defect.Subsystem;
import diagnostics.DiagnosticRegistry;
import flux.FluxDefaults;
import flux.NotificationActions;
import intents.PendingIntentFactory;
import app.receiver.MamReceiver;
import app.messages.MotionState;
import metrics.MetricsReporter;
import permission.PermissionUtil;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.rollover.RolloverCallback;
import app.timer.CountdownTimer;
import zone.ExitZoneCheck;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.drarotec.policy.application.AgsService;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * class {@link ActivityMovingService} is the sensor monitoring service that identifies vehicle occupancy and determines whether or not that vehicle is
 * moving or stationary.
 * 
 */
public class ActivityMovingService implements RolloverCallback
{

    /**
     * MovementState is the tri state for determining movement. 
     */
    enum MovementState
    {
        /** vehicle state is unknown. */     Undetermined,
        /** vehicle state is not moving. */  Stationary,
        /** vehicle state is moving. */      Moving,
    }
    
    /** Activity confidence levels, bucketed from the 0..100 confidence value reported by the activity recognizer. */
    enum ActivityConfidence
    {
        
        NONE(0), LOW(1), MEDIUM(2), HIGH(3);

        final private int level;
        
        ActivityConfidence(int level)
        {
            this.level = level;
        }
        
        /**
         * Convert a confidence value in range 0..100 to an ActivityConfidence.
         * @param confidence the confidence value.
         * @return the converted confidence.
         */
        static ActivityConfidence fromConfidence(int confidence)
        {
            // Buckets are 0 NONE, 1-50 LOW, 51-75 MEDIUM and 76-100 HIGH. Negative values fall
            // into LOW.
            if (confidence == 0)
            {
                return NONE;
            }
            else if (confidence < 51)
            {
                return LOW;
            }
            else if (confidence < 76)
            {
                return MEDIUM;
            }
            else
            {
                return HIGH;
            }
        }
        
        /**
         * Check whether this confidence is higher than another confidence.
         * @param other the other value.
         * @return true if this value is > other
         */
        boolean exceeds(ActivityConfidence other)
        {
            // The comparison is strict: HIGH.exceeds(HIGH) is false, and exceeds(NONE) means any
            // non-zero confidence.
            if (level > other.level)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /** message type for listener location timeout. */
    private static final int LISTENER_TIMEOUT = 12389;

    /** message type for activity timeout. */
    private final static int ACTIVITY_TIMEOUT = 12390;

    /** the timeout for the movement listeners. */
    private final static int INITIAL_LOCATION_TIMEOUT = 15_000;

    /** the timeout for activity results after resuming. */
    private final static int LOCATION_TIMEOUT = 30_000;

    /** the time interval for location updates. */
    private final static long LOCATION_UPDATE_INTERVAL = 1_000;

    /** Speed threshold default of 3 meters a second. */
    private final static float SPEED_THRESHOLD_DEFAULT = 3.0f;

    /** Maximum speed accuracy to accept readings, above this, the reading is rejected. */
    private final static float SPEED_ACCURACY_THRESHOLD = 7.0f;

    /** Maximum speed reported we accept as valid. */
    private final static float SPEED_MAX_THRESHOLD = 70.0f;

    /** Maximum number of samples to keep for the moving average calculation. */
    private final static int SPEED_WINDOW = 3;

    /** Default threshold number of consecutive inVehicle results. */
    private static final int IN_VEHICLE_ATTEMPT_THRESHOLD = 2;

    /** Default threshold number of consecutive stationary results in order to signal stop driving. */
    private static final int STATIONARY_ATTEMPT_THRESHOLD = 2;

    /** Default threshold number of consecutive moving results in order to signal start driving. */
    private static final int MOVING_ATTEMPT_THRESHOLD = 3;

    /** Default value to enable false positive move guard. */
    private static final boolean FALSE_POSITIVE_GUARD_DEFAULT = false;

    /** Default value to enable false positive unknown movement GPS fallback. */
    private static final boolean UNKNOWN_MOVEMENT_GPS_FALLBACK_DEFAULT = false;

    /** Number of non-vehicle signals while GPS controls movement before leaving the vehicle. */
    private static final int MOVING_GPS_FALSE_POSITIVE_GUARD_THRESHOLD = 5;

    /** track our logging to aggregated log file. */
    private final AppLogger logger = new AppLogger(Subsystem.SENSOR);

    /** flux sensor controller. */
    private final FluxStateController mFluxController = new FluxStateController();

    /** check run when leaving the vehicle. */
    private final ExitZoneCheck mExitZoneCheck = new ExitZoneCheck(TaskId.ANON);

    /** application context. */
    private final Context mContext;

    private ActivityMovingService(Context context, NotificationActions stateSink)
    {
        mContext = context;
        mMovementStateSink = stateSink;
        
        logger.info(this, "creating the activity moving service");

        // set up the location manager.
        mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // Both handlers run on the main looper, the same thread that runs the posted location
        // manager calls.
        mListenerTimeoutHandler = new Handler(Looper.getMainLooper(), message ->
        {
            // the location listener timed out, so notify any listeners.
            logger.info(this, "no reliable GPS detected, responding to listeners with undetermined");
            // Fires 15 s after the first listener registers if no GPS state has been confirmed.
            // Listeners then get onTimeout and the sink gets notifyNotMoving.
            respondToListeners(MovementState.Undetermined);

            // Handled message.
            return true;
        });

        mActivityTimeoutHandler = new Handler(Looper.getMainLooper(), message ->
        {
            // the activity recognizer failed to start, use a backup.
            logger.info(this, "no activity results detected after " + LOCATION_TIMEOUT + " milliseconds");
            if (mSensorFallbackEnabled.getBoolean())
            {
                logger.info(this, "sensor fallback enabled, starting GPS");
                startGpsFallback("activity recognizer start timed out");
                // Set even when GPS could not start, so the next activity result still calls
                // stopGpsControl.
                mActivityGpsFallbackPending = true;
            }

            // Handled message.
            return true;
        });
    }

    /**
     * @return true if location permission is granted and locations are enabled.
     */
    private boolean isLocationAvailable()
    {
        // Check if GPS is available.
        boolean isPermissionGranted = PermissionUtil.checkPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == 0;
        boolean isLocationEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) // On API levels 28+, user can turn on/off all location services of the device (even if the GPS chip is enabled).
        {
            isLocationEnabled = mLocationManager.isLocationEnabled();
        }
        else
        {
            isLocationEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return isPermissionGranted && isLocationEnabled;
    }

    /**
     * Move speed and location data in a bundle.
     */
    private static class LocationSample
    {

        /** track our logging to aggregated log file. */
        private final AppLogger logger = new AppLogger(Subsystem.SENSOR);

        /** flag to indicate if this sample has a fix. */
        private final boolean hasFix;

        /** time of the sample. */
        private final long timeMillis;

        /** latitude of the sample. */
        private final double latitude;

        /** longitude of the sample. */
        private final double longitude;

        /**
         * Construct a new location sample using the given values.
         * 
         * @param hasFix flag to indicate if this sample has a fix.
         * @param timeMillis sample time.
         * @param latitude sample latitude.
         * @param longitude sample longitude.
         */
        LocationSample(boolean hasFix, long timeMillis, double latitude, double longitude)
        {
            this.hasFix = hasFix;
            this.timeMillis = timeMillis;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Calculate the distance between this location sample and another location sample.
         * 
         * @param other the other sample.
         * @return the distance between the two samples in meters.
         */
        float distanceTo(LocationSample other)
        {
            // count the distance form this location to the other in meters.
            double phi = Math.toRadians(other.latitude - this.latitude);
            double lambda = Math.toRadians(other.longitude - this.longitude);
            double sinphi = Math.sin(phi / 2);
            double sinlambda = Math.sin(lambda / 2);
            double root = Math.sqrt(sinphi * sinphi + Math.cos(Math.toRadians(other.latitude)) * Math.cos(Math.toRadians(this.latitude)) * sinlambda
                    * sinlambda);
            // This is the haversine central angle in radians; the return scales it by an earth
            // radius of 6,372,797.5 m. Example: 0.001 degree of latitude is about 1.745e-5 rad,
            // which is about 111 m.
            double distance = 2 * TrigFunctions.arcsin(root);

            // Earth radius in meters.
            return (float)distance * 6.3727975E06F;
        }

        /**
         * Calculate the speed between this location and another location.
         * 
         * @param other the other sample.
         * @return the speed between the two samples in meters per second.
         */
        float speedTo(LocationSample other)
        {
            float speed = 0.0f;
            if (hasFix && other.hasFix)
            {
                // Elapsed time is in seconds with the fraction kept. For example, a 1,900 ms gap
                // counts as 1.9 s, so 20 m over that gap gives about 10.5 m/s.
                speed = distanceTo(other) / (Math.abs(timeMillis - other.timeMillis) / 1000.0f);
            }
            return speed;
        }
    }

    /** a reference to this class that is the singleton that is created. */
    private static ActivityMovingService instance;

    // Computed moving statuses for GPS.
    private final ArrayList<MovementState> mMovementStates = new ArrayList<>();

    /**
     * These windows hold SPEED_WINDOW samples during a calculation and two between calls.
     */
    private final List<Double> mMovementSpeedSamples = new ArrayList<>(SPEED_WINDOW);
    private final List<Double> mMovementDisplacementSamples = new ArrayList<>(SPEED_WINDOW);
    /**
     * The previous fix used for displacement. It is null right after updates start, so the first
     * fix gives no displacement state.
     */
    private LocationSample mDisplacementSample = null;

    private static class InVehicleListener extends RegistryListener
    {
        ActivityMovingService owner;
        
        InVehicleListener(ActivityMovingService owner)
        {
            this.owner = owner;
        }
        
        @Override
        public void onNotify()
        {
            // Mirrors each change of the persisted flux context into mMoving. Only
            // MotionState.MOVING counts as moving.
            owner.mMoving = getValue().getIntValue() == MotionState.MOVING.getValue();
        }
    }
    private final InVehicleListener mInVehicleListener = new InVehicleListener(this);

    /** variable to hold the last elapsed realtime nanos. set to current elapsed nanos time. */
    private long mLastElapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();

    /** variable to hold the last time. set to 0. */
    private long mLastTime = 0;

    private boolean mMonitorStarted = false;

    /** locks the screen and filters notifications while the monitor runs. */
    private BacklightLockModule mLockModule;
    
    /**
     * Listeners here are one-shot: respondToListeners clears the list on every call.
     */
    private final ArrayList<RolloverCallback.StateListener> mMovingListeners = new ArrayList<>();

    /** the handler for the location listener timeout event. */
    private final Handler mListenerTimeoutHandler;

    /** the handler for the activity result listener timeout event. */
    private final Handler mActivityTimeoutHandler;

    /**
     * Flux Context to test if sitting in a car.
     */
    private final PersistedValue mFluxContext = new PersistedValue("fluxContext", FluxDefaults.CONTEXT);
    
    /** Flag for GPS location update is started. */
    private boolean mLocationUpdateActive = false;

    /** Lock object for synchronize access to mLocationUpdateActive. */
    private final Object mLocationUpdateLock = new Object();

    /** flag indicating that movement detection is done while in a vehicle is switched to GPS updates. */
    private boolean mMovementControlledByGps = false;

    /** a reference to the location manager. */
    private final LocationManager mLocationManager;

    /** flag to indicate that the first update has not been detected. */
    private boolean mInitialUpdate = true;

    /** flag to indicate we are in a vehicle. */
    private boolean mInVehicle = false;

    /** flag to indicate we are moving. */
    private boolean mMoving = false;

    /** flag to indicate that the API was started. */
    private boolean mStarted = false;

    /** flag to indicate that the on screen monitoring was started. */
    private boolean mResumed = false;

    /** flag to indicate that the vehicle override was switched on. */
    private boolean mVehicleOverride = false;

    /** handler for movement notifications. */
    private final NotificationActions mMovementStateSink;

    /** handler for main thread calls. */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Persisted count of consecutive resumed sessions that ended without any activity result.
     */
    private final PersistedValue mActivityRecognizerStartFailedCount = new PersistedValue("activityRecognizerStartAttempts", 0);

    /** flag to indicate that GPS was started because the activity recognizer did not report in time. */
    private boolean mActivityGpsFallbackPending = false;

    // Data model to keep track of moving activity.
    private final CountdownTimer mActivityIdleTimer = new CountdownTimer(120_000L); // idle time after which a missing activity callback counts as a failed start
    private int mInVehicleAttempts = 0; // number of times in vehicle state has happened
    private int mStationaryCount = 0; // number of times stationary state has happened while moving
    private int mMovingAttempts = 0; // number of times moving state has happened (vehicle)
    private int mMovingNonVehicleAttempts = 0; // number of times non-vehicle motion state has happened, while use of GPS movement is on

    // Moving statuses (the combination of in-vehicle and on-foot transport mode signals from the activity recognizer)
    private final PersistedValue mMovingSpeedThreshold = new PersistedValue("DFT", SPEED_THRESHOLD_DEFAULT);
    /**
     * These thresholds are persisted and read on each use, so a change applies from the next
     * result.
     */
    private final PersistedValue mInVehicleAttemptThreshold = new PersistedValue("CFIV", IN_VEHICLE_ATTEMPT_THRESHOLD);
    private final PersistedValue mStationaryAttemptThreshold = new PersistedValue("CFVS", STATIONARY_ATTEMPT_THRESHOLD);
    private final PersistedValue mMovingAttemptThreshold = new PersistedValue("CFVM", MOVING_ATTEMPT_THRESHOLD);
    private final PersistedValue mFalsePositiveGuard = new PersistedValue("MFPG", FALSE_POSITIVE_GUARD_DEFAULT);
    private final PersistedValue mSensorFallbackEnabled = new PersistedValue("MGSFBE", UNKNOWN_MOVEMENT_GPS_FALLBACK_DEFAULT);

    /**
     * Receives GPS location updates.
     */
    private final LocationListener locationListener = new LocationListener()
    {

        @SuppressWarnings("deprecation")
        @Override
        public void onLocationChanged(Location location)
        {
            // process new location data
            processLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            if (provider.equals(LocationManager.GPS_PROVIDER))
            {
                // Currently, our applications is interested only in the GPS provider
                respondToListeners(MovementState.Undetermined);
            }
        }

        @Override
        public void onProviderEnabled(String arg0)
        {
            // do nothing.
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            // Currently, our applications is interested only in the GPS provider
            if (provider.equals(LocationManager.GPS_PROVIDER) && status != LocationProvider.AVAILABLE)
            {
                respondToListeners(MovementState.Undetermined);
            }
        }
    };

    private final MamReceiver activityResultReceiver = new MamReceiver(new MAMBroadcastReceiver()
    {
        @Override
        public void onMAMReceive(Context context, final Intent newIntent)
        {
            logger.info(this, "onReceive() called in mActivityResultReceiver");
            if (newIntent != null)
            {
                final String action = newIntent.getAction();
                if (action != null)
                {
                    logger.info(this, "received non null intent");
                    switch (action)
                    {
                    case "com.cogosense.moving.ACTION_ACTIVITY_RESULT":
                    {
                        // Fire activity result.
                        handleActivityResult(newIntent);
                        break;
                    }
                    default:
                        logger.info(this, "unknown intent action: " + action);
                        break;
                    }
                }
                else
                {
                    logger.info(this, "intent action was null");
                }
            }
            else
            {
                logger.info(this, "received intent was null");
            }
        }
    }, new IntentFilter("com.cogosense.moving.ACTION_ACTIVITY_RESULT"));

    /**
     * @return will construct the singleton object or return the singleton previously constructed.
     */
    public static synchronized ActivityMovingService getOrCreateInstance(Context appContext, NotificationActions movementStateSink)
    {
        if (instance == null)
        {
            // Only the first call's arguments are used; later calls return the existing instance
            // unchanged.
            instance = new ActivityMovingService(appContext, movementStateSink);
        }
        return instance;
    }

    /**
     * @return instance of this class
     */
    public static ActivityMovingService getInstance()
    {
        // Null until getOrCreateInstance has run.
        return instance;
    }

    public void startMonitor()
    {
        if (!mMonitorStarted)
        {
            mMonitorStarted = true;
            mLockModule = new BacklightLockModule();
            mLockModule.isOpen();
            mLockModule.start();

            mFluxContext.addListener(mInVehicleListener);
            logger.info(this, "started the activity moving service");
            // Resumes here only if resume() ran before the monitor started; otherwise resume()
            // does it.
            if (mStarted)
            {
                resumeActivityMonitor();
            }
        }
    }

    public void stopMonitor()
    {
        if (mMonitorStarted)
        {
            if (mResumed)
            {
                pauseActivityMonitor();
            }
            mLockModule.close(false);
            // This removes every listener on mFluxContext, not just mInVehicleListener.
            mFluxContext.removeListeners();
            mMonitorStarted = false;
            logger.info(this, "stopped the activity moving service");
        }
    }
    
    /**
     * Service start. Registers the result receiver.
     */
    public void startService()
    {
        logger.info(this, "creating the activity moving service");
        activityResultReceiver.register(mContext);
    }

    /**
     * Service teardown. Un-registers the result receiver.
     */
    public void stopService()
    {
        if (mMonitorStarted)
        {
            stopMonitor();
        }
        logger.info(this, "destroying the activity moving service");
        try
        {
            // unregister can throw IllegalArgumentException when the receiver is not registered.
            activityResultReceiver.unregister();
        }
        catch (IllegalArgumentException ex)
        {
            // The receiver may already be unregistered; ignore.
        }
    }

    /**
     * Remove a listener so it no longer receives vehicle state changes.
     * 
     * @param listener callback to remove.
     */
    @Override
    public void attach(RolloverCallback.StateListener listener)
    {
        mMovingListeners.remove(listener);

        // If this was the last listener.
        if (mMovingListeners.isEmpty())
        {
            logger.info(this, "stopping GPS on canceling movement check and no listeners left");
            // Stop any location updates and cancel the listener timeout.
            stopGpsControl("cancelCheck");
            // With no listeners left, GPS is stopped even if it was controlling movement.
            this.mListenerTimeoutHandler.removeMessages(LISTENER_TIMEOUT);
        }
    }

    /**
     * Manual end of trip: mark the vehicle stationary.
     */
    @Override
    public void reset()
    {
        // End of duty so mark not moving so will notify moving again for next user.
        mMoving = false;

        logger.info(this, "manual end trip sets vehicle to stationary");
        mFluxController.deactivateFlux();
        
        // Use GPS for movement detection while still in a vehicle.
        if (mInVehicle)
        {
            logger.info(this, "manual end trip activated, switching sensors to GPS for movement detection");
            // mMoving is already cleared, so GPS takes over movement detection and a new departure
            // is seen from location fixes.
            startGpsFallback("EOD enabled");
        }
    }

    /**
     * Register a listener to be notified of the next moving status change.
     * 
     * @param listener that would like to be notified of a change after they are registered.
     * @return true if the listener is/has been registered.
     */
    @Override
    public boolean canHandle(RolloverCallback.StateListener listener)
    {
        // grab if this was first listener.
        boolean wasEmpty = mMovingListeners.isEmpty();

        // add listener to list
        mMovingListeners.add(listener);

        // If this was first one.
        if (wasEmpty)
        {
            // Start the timeout for the listener.
            this.mListenerTimeoutHandler.sendMessageDelayed(Message.obtain(this.mListenerTimeoutHandler, LISTENER_TIMEOUT), INITIAL_LOCATION_TIMEOUT);
            // Only the first listener starts the 15 s timeout and location updates; later
            // listeners share them.
            startLocationUpdates();
        }
        
        // Refresh the current moving status.
        if (!mMoving)
        {
            // When not moving, the new listener is answered at once with Stationary and removed,
            // along with any others waiting.
            respondToListeners(MovementState.Stationary);
        }
        return true;
    }

    /**
     * used as a flag to set for simulation.
     * 
     * @param isActive is the vehicle control status.
     */
    public void setVehicleOverride(boolean isActive)
    {
        this.mVehicleOverride = isActive;
    }

    /**
     * Called on each GPS location update.
     * 
     * @param location the new location.
     */
    private void processLocation(Location location)
    {
        // Assume that the new location is the same movement status.
        MovementState currentState = MovementState.Undetermined;
        // Seeded with mMoving, so an Undetermined classification leaves the moving state
        // unchanged.
        boolean gpsInVehicle = mMoving;
        
        // Defend against the system passing old locations.
        if (location.getElapsedRealtimeNanos() < mLastElapsedRealtimeNanos || location.getTime() - mLastTime < 900)
        {
            // This drops fixes stamped before updates last started, and fixes less than 900 ms
            // after the last accepted one. mLastTime advances only on accepted fixes.
            return;
        }
        mLastTime = location.getTime();

        // Classify location state.
        MovementState state = classifyState(location);

        // Translate location state into current state, mark gpsInVehicle appropriately.
        switch (state)
        {
        case Undetermined:
            break;

        case Stationary:
            currentState = MovementState.Stationary;
            gpsInVehicle = false;
            break;

        case Moving:
            currentState = MovementState.Moving;
            gpsInVehicle = true;
            break;
        }
        
        // Detect if moving status has changed.
        if (gpsInVehicle != mMoving)
        {
            if (gpsInVehicle)
            {
                // Detected moving so stop location/gps updates and activate FLUX sensors.
                logger.info(this, "gps detects vehicle is moving, stopping GPS updates");
                // Once GPS confirms motion, flux is activated and GPS control ends. Later moving
                // counts then come from the activity recognizer again.
                mFluxController.activateFlux();

                stopGpsControl("gps detected moving");
            }
            else
            {
                // Detected stationary so deactivate FLUX sensors.
                logger.info(this, "gps detects vehicle is stationary");
                mFluxController.deactivateFlux();
            }

            mMoving = gpsInVehicle;
        }

        // Only notify listeners when the state was determined.
        if (currentState != MovementState.Undetermined)
        {
            // Only confirmed states are reported. respondToListeners then stops location updates
            // unless GPS control is still on.
            respondToListeners(currentState);
        }
    }

    /**
     * @param location the GPS location being processed.
     * @return the movement state of the bundled speed reading and location samples.
     */
    private MovementState classifyLocation(final Location location)
    {
        // Determine the moving status.
        MovementState state = MovementState.Undetermined;

        // Determine if the accuracy was credible.
        boolean isAccurate = location.getAccuracy() < 100;
        // Before API 26 there is no speed accuracy, so speed is trusted whenever horizontal
        // accuracy is under 100 m.
        boolean isSpeedAccurate = isAccurate;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            isSpeedAccurate = (location.getSpeedAccuracyMetersPerSecond() < SPEED_ACCURACY_THRESHOLD);
        }
        float speedThreshold = mMovingSpeedThreshold.getFloat();
        float locationSpeed = location.getSpeed();

        // Calculate speed state of this location reading (computeSpeedState() appends to moving speed samples).
        boolean isDisplacementSpeedDetectable = isAccurate;
        // Speeds of 70 m/s or more are not used for the speed state, but the displacement state
        // still uses the same fix.
        boolean isGpsSpeedDetectable = (isSpeedAccurate && (locationSpeed < SPEED_MAX_THRESHOLD));
        // Each call appends to its own sample window, so both calculations must run for every fix
        // to keep the two windows in step.
        MovementState speedState = computeSpeedState(isGpsSpeedDetectable, speedThreshold, locationSpeed);

        // Calculate displacement state of this location reading (computeDisplacementState() appends to space samples).
        MovementState spaceState = computeDisplacementState(isDisplacementSpeedDetectable,
                speedThreshold, location.getTime(), location.getLatitude(), location.getLongitude());

        // Compute composite GPS movement state: a moving speed state wins; otherwise the displacement state decides.
        switch (speedState)
        {
        case Undetermined:
        case Stationary:
            // A stationary speed alone does not decide. If displacement is Undetermined, the
            // combined result is Undetermined even when speed says Stationary.
            switch (spaceState)
            {
            case Undetermined:
                break;

            case Stationary:
                state = MovementState.Stationary;
                break;

            case Moving:
                state = MovementState.Moving;
                break;
            }
            break;

        case Moving:
            switch (spaceState)
            {
            case Undetermined:
            case Stationary:
            case Moving:
                // A moving speed state wins whatever the displacement state says.
                state = MovementState.Moving;
                break;
            }
            break;
        }
        logger.info(this, "GPS speed state: " + speedState + " displacement state: " + spaceState + " combined state: " + state);
        return state;
    }

    /** Add a new movement state to the list of states and confirm that movement state is supported by a sufficient number of previous states.
     * @param location the current location.
     * @return the confirmed movement state.
    */
    private MovementState classifyState(Location location)
    {
        final MovementState unconfirmedState = classifyLocation(location);
        // Only the current run of identical classifications is kept, capped at the larger
        // threshold. startLocationUpdates and a change of classification clear it.
        if (!mMovementStates.isEmpty() && mMovementStates.get(mMovementStates.size() - 1) != unconfirmedState)
        {
            mMovementStates.clear();
        }
        mMovementStates.add(unconfirmedState);
        if (mMovementStates.size() > Math.max(mStationaryAttemptThreshold.getInt(), mMovingAttemptThreshold.getInt()))
        {
            mMovementStates.remove(0);
        }
        int count = 0;

        MovementState confirmedState;
        switch (unconfirmedState)
        {
        case Undetermined:
            confirmedState = unconfirmedState;
            break;

        case Stationary:
            // This counts the current run of consecutive Stationary entries. With the default
            // threshold of 2, a second Stationary in a row confirms.
            for (MovementState toCheck : mMovementStates)
            {
                if (toCheck == MovementState.Stationary)
                {
                    count++;
                }
            }
            if (count < mStationaryAttemptThreshold.getInt())
            {
                confirmedState = MovementState.Undetermined;
            }
            else
            {
                confirmedState = unconfirmedState;
            }
            break;

        case Moving:
            for (MovementState toCheck : mMovementStates)
            {
                if (toCheck == MovementState.Moving)
                {
                    count++;
                }
            }
            if (count < mMovingAttemptThreshold.getInt())
            {
                confirmedState = MovementState.Undetermined;
            }
            else
            {
                confirmedState = unconfirmedState;
            }
            break;

        default:
            confirmedState = unconfirmedState;
            break;
        }
        return confirmedState;
    }

    /** @return stateCurrent the speed state of the new reading provided. */
    private MovementState computeSpeedState(boolean isAccurate, float speedThreshold, float speed)
    {
        return classifyMovement("gps", mMovementSpeedSamples, isAccurate, speedThreshold, speed);
    }

    /** @return stateCurrent the space state of the new reading provided. */
    private MovementState computeDisplacementState(boolean accurate, float speedThreshold, long time, double latitude, double longitude)
    {
        LocationSample currentSample = new LocationSample(accurate, time, latitude, longitude);
        MovementState stateCurrent = MovementState.Undetermined;

        // Calculate speed state from distance traveled between consecutive locations.
        if (mDisplacementSample != null)
        {
            // Compute displacement speed and classify state.
            float displacementSpeed = currentSample.speedTo(mDisplacementSample);
            stateCurrent = classifyMovement("displacement", mMovementDisplacementSamples, accurate, speedThreshold, displacementSpeed);
        }
        mDisplacementSample = currentSample;
        return stateCurrent;
    }

    /**
     * Compute a simple moving average that rejects outliers.
     * @param name of the type of movement being classified.
     * @param samples of speed or distance since last reading.
     * @param isAccurate true if the data is from a reliable source.
     * @param threshold used when classifying movement.
     * @param value the new value of the sample.
     * 
     * @return MovementState.stationary or MovementState.moving based on the average speed.
     **/
    private MovementState classifyMovement(String name, List<Double> samples, boolean isAccurate, float threshold, float value)
    {
        // Calculate current value is better than the sample average.
        MovementState stateCurrent = MovementState.Undetermined;

        // The value is added even when it is not accurate, so an inaccurate reading still shapes
        // later averages, though on this call it can only yield Undetermined.
        samples.add(Double.valueOf(value));
        // Only once three samples are held is a state produced. The mean and spread include the
        // new value, and then the oldest sample is dropped, so two samples carry over between
        // calls. Example with threshold 3.0: held 2.0 and 4.0 plus a new 6.0 give a mean of 4.0;
        // 6.0 lies within three spreads of that mean and is at least 3.0, so the result is Moving.
        if (samples.size() >= SPEED_WINDOW)
        {
            // Moving average of speed samples, less the oldest.
            double average = SessionUtils.mean(samples);
            double sdEstimate = SessionUtils.standardDeviation(samples, average);
            samples.remove(0);
            // Reject new value if more than 3 sd away from the sample average.
            if (isAccurate && (value >= average - 3 * sdEstimate && value <= average + 3 * sdEstimate))
            {
                stateCurrent = value >= threshold ? MovementState.Moving : MovementState.Stationary;
            }
        }
        return (stateCurrent);
    }

    /**
     * Called to stop listeners and notify peers.
     * 
     * @param state of movement.
     */
    private void respondToListeners(MovementState state)
    {
        // grab the list of listeners and clear them out.
        ArrayList<RolloverCallback.StateListener> listeners = new ArrayList<>(mMovingListeners);
        // The list is copied and cleared first. Each listener is answered once, and registrations
        // made during the callbacks go to the cleared list rather than this copy.
        mMovingListeners.clear();

        // Deactivate Flux sensors when stationary.
        if (state == MovementState.Stationary)
        {
            mFluxController.deactivateFlux();
        }

        // Stop the timeout.
        mListenerTimeoutHandler.removeMessages(LISTENER_TIMEOUT);

        // If GPS is not controlling movement, stop the location updates.
        if (!mMovementControlledByGps)
        {
            // While GPS controls movement, updates keep running after listeners are answered.
            stopLocationUpdates();
        }

        // Notify all other listeners.
        for (RolloverCallback.StateListener listener : listeners)
        {
            logger.info(this, "responding to movement listener with " + state);
            switch (state)
            {
            case Undetermined:
                listener.onTimeout();
                break;

            case Stationary:
                listener.onStateChanged(false);
                break;

            case Moving:
                listener.onStateChanged(true);
                break;
            }
        }

        // The sink is told on every call, with or without listeners. Undetermined counts as not
        // moving here, while listeners get onTimeout for it.
        if (state == MovementState.Moving)
        {
            mMovementStateSink.notifyMoving();
        }
        else
        {
            mMovementStateSink.notifyNotMoving();
        }
    }

    private boolean startLocationUpdates()
    {
        // Returns true when updates are running or a start has been posted, and false only when
        // permission or location is off. The flag is tested again inside the lock because it is
        // set on the main thread only after the post runs.
        if (!mLocationUpdateActive)
        {
            if (isLocationAvailable())
            {
                // Calls to mLocationManager are made on the main thread.
                mMainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (mLocationUpdateLock)
                        {
                            if (!mLocationUpdateActive)
                            {
                                logger.info(this, "starting location updates");
                                // Fixes stamped before this moment are dropped by processLocation.
                                // All windows restart empty, so the speed state needs three fixes
                                // and the displacement state needs four before either is
                                // determined.
                                mLastElapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();

                                // Purge speed buffer.
                                mMovementStates.clear();
                                mMovementSpeedSamples.clear();
                                mMovementDisplacementSamples.clear();
                                mDisplacementSample = null;

                                // Start the location updates.
                                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL, 0, locationListener);
                                mLocationUpdateActive = true;
                                if (DiagnosticRegistry.getInstance().setString("Activity GPS State", "enabled"))
                                {
                                    DiagnosticRegistry.getInstance().stop();
                                }
                            }
                        }
                    }
                });
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    private void startGpsFallback(String reason)
    {
        if (startLocationUpdates())
        {
            logger.info(this, "started GPS updates to determine vehicle movement for reason: " + reason);
            // Set only when updates are running or a start was posted. Without location access,
            // movement stays with the activity recognizer.
            mMovementControlledByGps = true;
            mMovingNonVehicleAttempts = 0;
        }
        else
        {
            logger.info(this, "starting GPS updates to determine vehicle movement failed dur to no authorization");
        }
    }

    private void stopGpsControl(String reason)
    {
        // Cleared before stopping, so stopLocationUpdates does not refuse.
        mMovementControlledByGps = false;
        stopLocationUpdates();
        logger.info(this, "stop GPS updates for determine vehicle movement for reason: " + reason);
    }

    @SuppressWarnings("deprecation")
    private void stopLocationUpdates()
    {
        // This refuses to stop while GPS controls movement, which is why stopGpsControl clears the
        // flag first.
        if (mMovementControlledByGps)
        {
            logger.error(this, "stopUpdates should not be called with mMovementControlledByGps set true");
        }
        else if (mLocationUpdateActive)
        {
            // Calls to mLocationManager are made on the main thread.
            mMainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (mLocationUpdateLock)
                    {
                        // Rechecked because startGpsFallback may have set the flag between posting
                        // and running.
                        if (mMovementControlledByGps)
                        {
                            logger.warn(this, "race condition detected: mMovementControlledByGps now true");
                        }
                        else if (mLocationUpdateActive)
                        {
                            logger.info(this, "stopping location updates");
                            mLocationManager.removeUpdates(locationListener);
                            mLocationUpdateActive = false;
                            if (DiagnosticRegistry.getInstance().setString("Activity GPS State", "disabled"))
                            {
                                DiagnosticRegistry.getInstance().stop();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Called to initiate a start of the monitoring of on screen actions.
     */
    public void resume()
    {
        // If not already resumed.
        if (!mStarted)
        {
            this.mStarted = true;
            resumeActivityMonitor();
        }
    }

    /**
     * Called to initiate a stop of the monitoring of on screen actions.
     */
    public void pause()
    {
        // If not already paused then pause it.
        if (mStarted)
        {
            this.mStarted = false;
            pauseActivityMonitor();
        }
    }

    /**
     * Starts activity recognition updates when the monitor is started and not yet resumed.
     */
    private void resumeActivityMonitor()
    {
        // If been started and not resumed then resume.
        if (mMonitorStarted && !mResumed)
        {
            logger.info(this, "resuming the activity monitor");

            // Set resumed to true to allow data to be acquired.
            this.mResumed = true;

            String permission;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                permission = Manifest.permission.ACTIVITY_RECOGNITION;
            }
            else
            {
                // Before API 29 the Play services permission name is checked instead of the
                // runtime permission.
                permission = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
            }
            if (PermissionUtil.checkPermission(mContext, permission) == 0)
            {
                // An interval of 0 asks for results as fast as the recognizer delivers them.
                ActivityRecognition.
                        getClient(mContext).
                        requestActivityUpdates(0L, createActivityPendingIntent()).
                        addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void unused)
                    {
                        logger.info(this, "resume activity recognizer succeeded");
                        if (DiagnosticRegistry.getInstance().setString("Activity State", "enabled"))
                        {
                            DiagnosticRegistry.getInstance().stop();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        logger.info(this, "resume activity recognizer failed", e);
                        if (DiagnosticRegistry.getInstance().setString("Activity State", "failed"))
                        {
                            DiagnosticRegistry.getInstance().stop();
                        }
                    }
                });
            }
            else
            {
                logger.error(this, "physical activity permission has not been granted");
            }

            // Stays true until the first result is processed. handleActivityResult uses it to
            // force a state update, and pause uses it to tell whether any result arrived.
            this.mInitialUpdate = true;

            // Notify the sink that monitoring resumed.
            mMovementStateSink.notifyResumed();

            // Start a timeout to detect if activity recognizer doesn't report after resume.
            mActivityTimeoutHandler.sendMessageDelayed(Message.obtain(mActivityTimeoutHandler, ACTIVITY_TIMEOUT), LOCATION_TIMEOUT);
            // The 30 s activity timeout and the idle timer start even when the permission is
            // missing.
            mActivityIdleTimer.restart();

            // Cleared on every resume. The activity timeout handler sets it again only when sensor
            // fallback is enabled.
            mActivityGpsFallbackPending = false;
        }
    }

    /**
     * Stops activity recognition updates when the monitor is started and resumed.
     */
    private void pauseActivityMonitor()
    {
        // If been started and resumed then pause it.
        if (mMonitorStarted && mResumed)
        {
            // Set pause so screen monitors won't store data.
            logger.info(this, "pausing the activity monitor");
            this.mResumed = false;

            mActivityTimeoutHandler.removeMessages(ACTIVITY_TIMEOUT);

            String permission;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                permission = Manifest.permission.ACTIVITY_RECOGNITION;
            }
            else
            {
                permission = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
            }

            if (PermissionUtil.checkPermission(mContext, permission) == 0)
            {
                ActivityRecognition
                        .getClient(mContext)
                        .removeActivityUpdates(createActivityPendingIntent())
                        .addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void unused)
                    {
                        logger.info(this, "pause activity recognizer succeeded");
                        int prevCount = mActivityRecognizerStartFailedCount.getInt();

                        if (mInitialUpdate)
                        {
                            // There was no activity update while we were active. Count it as a failure once the idle time has expired.
                            if (mActivityIdleTimer.isExpired())
                            {
                                // A failure is counted only when a whole resumed session passed
                                // without a result and the 120 s idle timer expired. Shorter
                                // sessions are not counted.
                                mActivityRecognizerStartFailedCount.setInt(prevCount + 1);
                                // prevCount is the count before this failure, so reporting starts
                                // with the second consecutive failure.
                                reportActivityStartFailure(prevCount);
                            }
                        }
                        else
                        {
                            // An update was processed. Reset count. Report OK if the previous count is greater than 0.
                            mActivityRecognizerStartFailedCount.setInt(0);
                            // Any processed result resets the persisted count. Success is reported
                            // only after earlier failures.
                            reportActivityStartSuccess(prevCount);
                        }
                        if (DiagnosticRegistry.getInstance().setString("Activity State", "disabled"))
                        {
                            DiagnosticRegistry.getInstance().stop();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        logger.info(this, "pause activity recognizer failed", e);
                        if (DiagnosticRegistry.getInstance().setString("Activity State", "failed"))
                        {
                            DiagnosticRegistry.getInstance().stop();
                        }
                    }
                });
            }
            else
            {
                logger.error(this, "physical activity permission has not been granted");
            }
            stopLocationUpdates();

            // Mark not moving.
            respondToListeners(MovementState.Stationary);

            // Notify the sink that monitoring paused.
            mMovementStateSink.notifyPaused();
        }
    }

    /**
     * @return the pending intent used for registration/deregistration of activity recognition updates.
     */
    private PendingIntent createActivityPendingIntent()
    {
        // Setup intent and pending intent to request activity recognizer updates.
        final Intent activityRecognizerIntent = new Intent(mContext, AgsService.class);
        activityRecognizerIntent.setAction("com.cogosense.moving.ACTION_ACTIVITY_RESULT");

        // The component, action and request code are the same on every call, and
        // FLAG_UPDATE_CURRENT is used, so removeActivityUpdates in pause matches the PendingIntent
        // registered in resume.
        return PendingIntentFactory.getService(mContext, 0, activityRecognizerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Processes an activity recognition result, filters the enter/leave vehicle and moving/stationary signals with threshold counts,
     * and updates the moving and in-vehicle state.
     * 
     * @param newIntent the intent carrying the activity recognition result.
     */
    public void handleActivityResult(Intent newIntent)
    {
        // If not started or not resumed.
        if (!mMonitorStarted || !mResumed)
        {
            // Results that arrive while paused or not started are dropped without touching any
            // counter.
            logger.info(this, "activity recognizer not ready: started: " + mMonitorStarted + " resumed: " + mResumed);
        }
        else
        {
            // If we were active via alternate data source.
            if (mActivityGpsFallbackPending)
            {
                // Turn off flag and no longer need GPS updates.
                mActivityGpsFallbackPending = false;
                // The first real result ends the fallback GPS that the activity timeout started.
                stopGpsControl("activity updates started");
            }

            int inVehicleThreshold = mInVehicleAttemptThreshold.getInt();
            int stationaryThreshold = mStationaryAttemptThreshold.getInt();
            // With the vehicle override on, movingThreshold is raised by one below, from a default
            // of 3 to 4.
            int movingThreshold = mMovingAttemptThreshold.getInt();

            // If the vehicle override is set for simulation.
            if (mVehicleOverride)
            {
                // Then bump up the movingThreshold.
                movingThreshold++;
            }
            final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(newIntent);
            // extractResult returns null for an intent without a result. Such intents leave the
            // activity timeout running.
            if (result != null)
            {
                // Cancel timeout, since we have data.
                mActivityTimeoutHandler.removeMessages(ACTIVITY_TIMEOUT);

                // Determine highest probability activity.
                int activity = result.getMostProbableActivity().getType();
                ActivityConfidence confidence = ActivityConfidence.fromConfidence(result.getMostProbableActivity().getConfidence());
                ActivityConfidence stillConfidence = ActivityConfidence.fromConfidence(result.getActivityConfidence(DetectedActivity.STILL));
                ActivityConfidence inVehicleConfidence = ActivityConfidence.fromConfidence(result.getActivityConfidence(DetectedActivity.IN_VEHICLE));
                boolean inVehicleNext = mInVehicle;
                boolean moving = mMoving;

                // Process activity result based on highest probability activity.
                if (activity == DetectedActivity.IN_VEHICLE)
                {
                    // Require high confidence, unless we were already in a vehicle, where any non-zero confidence counts.
                    if (confidence == ActivityConfidence.HIGH || (mInVehicle && confidence.exceeds(ActivityConfidence.NONE)))
                    {
                        // Require threshold count before transition from stationary to moving, unless already in vehicle.
                        if (mInVehicle || ++mInVehicleAttempts >= inVehicleThreshold)
                        {
                            // Reached after inVehicleThreshold high-confidence results (default
                            // 2), or at once when already in a vehicle. The attempt count is reset
                            // only here and in the final catch-all branch, so STILL or on-foot
                            // results in between do not restart it.
                            inVehicleNext = true;
                            mInVehicleAttempts = 0;

                            // Check for on foot transports masquerading as in vehicle.
                            if (stillConfidence == ActivityConfidence.NONE || stillConfidence == ActivityConfidence.LOW)
                            {
                                // Reset stationary counter.
                                mStationaryCount = 0;

                                // If we still use the activity recognizer for moving status.
                                if (!mMovementControlledByGps)
                                {
                                    // Require threshold count before transition from stationary to moving.
                                    if (++mMovingAttempts >= movingThreshold)
                                    {
                                        // Reached after movingThreshold results (default 3, or 4
                                        // with the override). Only in-vehicle results with still
                                        // confidence of 50 or less count, and only while GPS does
                                        // not control movement.
                                        mMovingAttempts = 0;

                                        // Unless false positive guard is active
                                        if (!mFalsePositiveGuard.getBoolean())
                                        {
                                            // With the guard on, this path never sets moving. GPS
                                            // then decides in processLocation, starting from a
                                            // moving count that is already back to zero.
                                            moving = true;
                                        }
                                        else
                                        {
                                            // Fall back to GPS for movement.
                                            startGpsFallback("false positive guard");
                                        }
                                    }
                                }
                                else
                                {
                                    logger.info(this, "waiting for GPS to detect movement");
                                }
                            }
                        }
                    }
                }
                else if ((activity == DetectedActivity.STILL && confidence.exceeds(ActivityConfidence.LOW))
                        || ((activity == DetectedActivity.TILTING || activity == DetectedActivity.UNKNOWN) && stillConfidence.exceeds(ActivityConfidence.LOW)))
                {
                    // Reset moving counter.
                    mMovingAttempts = 0;

                    // Require threshold count before transition from moving to stationary.
                    if (++mStationaryCount >= stationaryThreshold)
                    {
                        mStationaryCount = 0;
                        // Any STILL-like result counts toward this, with a default of 2. The count
                        // is reset by in-vehicle results with low still confidence and by on-foot
                        // results.
                        moving = false;
                    }

                    // While GPS controls movement, count non-vehicle signals before leaving the vehicle.
                    if (mMovementControlledByGps && inVehicleConfidence == ActivityConfidence.NONE
                            && ++mMovingNonVehicleAttempts >= MOVING_GPS_FALSE_POSITIVE_GUARD_THRESHOLD)
                    {
                        // mMovingNonVehicleAttempts increases only here, and only while GPS
                        // controls movement and in-vehicle confidence is zero; otherwise the &&
                        // chain leaves it untouched. At 5 the vehicle is left and the count
                        // restarts, which also ends GPS control below.
                        inVehicleNext = false;
                        mMovingNonVehicleAttempts = 0;
                    }
                }
                else if ((activity == DetectedActivity.WALKING || activity == DetectedActivity.RUNNING || activity == DetectedActivity.ON_FOOT)
                        && confidence.exceeds(ActivityConfidence.LOW))
                {
                    // Reset moving and stationary counters.
                    mMovingAttempts = 0;
                    mStationaryCount = 0;

                    // A single on-foot result above 50 leaves the vehicle and stops moving, with
                    // no threshold.
                    moving = false;
                    inVehicleNext = false;
                }
                else
                {
                    // Reset vehicle and moving counters.
                    mInVehicleAttempts = 0;
                    // The stationary count is kept, so STILL progress survives unrelated results.
                    mMovingAttempts = 0;
                }
   
                // Update diagnostics.
                String mode = describeActivities(result) + "-" + "Still(" + stillConfidence + ")";
                logger.info(this, "ActivityRecognition: " + mode + " moving: [" + mMoving + "->" + moving + "]" + " in-vehicle: [" + mInVehicle + "->"
                        + inVehicleNext + "]");
                if (DiagnosticRegistry.getInstance().setString("Activity", mode))
                {
                    DiagnosticRegistry.getInstance().stop();
                }

                // if moving status changed, or this is the first update processed since we resumed the activity recognizer.
                if (moving != this.mMoving || this.mInitialUpdate)
                {
                    // mInitialUpdate forces this block on the first result after resume, so an
                    // unchanged stationary state still answers waiting listeners.
                    if (moving)
                    {
                        logger.info(this, "accelerometer detects moving");
                        // Moving while not in a vehicle only records mMoving. Flux and the sink
                        // wait for vehicle entry, which is handled below.
                        if (inVehicleNext)
                        {
                            logger.info(this, "already detected vehicle entry, enter driving state");
                            mFluxController.activateFlux();
                            mMovementStateSink.notifyMoving();
                        }
                    }
                    else
                    {
                        logger.info(this, "accelerometer detects vehicle is stationary");
                        mFluxController.deactivateFlux();

                        // Make sure to tell everyone we are stationary.
                        respondToListeners(MovementState.Stationary);
                    }
                    this.mInitialUpdate = false;
                    // Updated before the vehicle block, which reads the local moving value
                    // instead.
                    this.mMoving = moving;
                }
                // If vehicle status changed.
                if (inVehicleNext != this.mInVehicle)
                {
                    if (!inVehicleNext)
                    {
                        logger.info(this, "stopping updates and resetting movement under control of GPS on exiting driving state");
                        // GPS control is cleared first, since respondToListeners below leaves
                        // updates running while it is set.
                        stopGpsControl("left vehicle");

                        // Checking if we left Vehicle.
                        mExitZoneCheck.checkExit();
                        
                        // Tell everyone we are stationary now since we are not in a vehicle.
                        respondToListeners(MovementState.Stationary);
                    }
                    else
                    {
                        logger.info(this, "entered vehicle");
                        
                        // If also moving as well.
                        if (moving)
                        {
                            logger.info(this, "already moving, enter driving state");
                            // This covers motion recorded earlier while outside a vehicle, which
                            // at that time only set mMoving.
                            mFluxController.activateFlux();
                            mMovementStateSink.notifyMoving();
                        }
                    }
                    this.mInVehicle = inVehicleNext;
                }
            }
        }
    }

    String describeActivities(ActivityRecognitionResult result)
    {
        // Joins the non-zero types in the recognizer's order, for example
        // "InVehicle(HIGH)-Walking(LOW)". STILL and unlisted types are skipped, since the caller
        // appends still confidence itself. An empty result gives "unknown".
        String mode = null;
        for (final DetectedActivity activity : result.getProbableActivities())
        {
            final ActivityConfidence confidence;
            switch (activity.getType())
            {
            case DetectedActivity.IN_VEHICLE:
                confidence = ActivityConfidence.fromConfidence(result.getActivityConfidence(DetectedActivity.IN_VEHICLE));
                if (confidence.exceeds(ActivityConfidence.NONE))
                {
                    if (mode == null)
                    {
                        mode = "InVehicle(" + confidence + ")";
                    }
                    else
                    {
                        mode += "-" + "InVehicle(" + confidence + ")";
                    }
                }
                break;
            case DetectedActivity.ON_BICYCLE:
                confidence = ActivityConfidence.fromConfidence(result.getActivityConfidence(DetectedActivity.ON_BICYCLE));
                if (confidence.exceeds(ActivityConfidence.NONE))
                {
                    if (mode == null)
                    {
                        mode = "OnBicycle(" + confidence + ")";
                    }
                    else
                    {
                        mode += "-" + "OnBicycle(" + confidence + ")";
                    }
                }
                break;
            case DetectedActivity.ON_FOOT:
                confidence = ActivityConfidence.fromConfidence(result.getActivityConfidence(DetectedActivity.ON_FOOT));
                if (confidence.exceeds(ActivityConfidence.NONE))
                {
                    if (mode == null)
                    {
                        mode = "OnFoot(" + confidence + ")";
                    }
                    else
                    {
                        mode += "-" + "OnFoot(" + confidence + ")";
                    }
                }
                break;
            case DetectedActivity.UNKNOWN:
                confidence = ActivityConfidence.fromConfidence(result.getActivityConfidence(DetectedActivity.UNKNOWN));
                if (confidence.exceeds(ActivityConfidence.NONE))
                {
                    if (mode == null)
                    {
                        mode = "Unknown(" + confidence + ")";
                    }
                    else
                    {
                        mode += "-" + "Unknown(" + confidence + ")";
                    }
                }
                break;
            case DetectedActivity.TILTING:
                confidence = ActivityConfidence.fromConfidence(result.getActivityConfidence(DetectedActivity.TILTING));
                if (confidence.exceeds(ActivityConfidence.NONE))
                {
                    if (mode == null)
                    {
                        mode = "Tilting(" + confidence + ")";
                    }
                    else
                    {
                        mode += "-" + "Tilting(" + confidence + ")";
                    }
                }
                break;
            case DetectedActivity.WALKING:
                confidence = ActivityConfidence.fromConfidence(result.getActivityConfidence(DetectedActivity.WALKING));
                if (confidence.exceeds(ActivityConfidence.NONE))
                {
                    if (mode == null)
                    {
                        mode = "Walking(" + confidence + ")";
                    }
                    else
                    {
                        mode += "-" + "Walking(" + confidence + ")";
                    }
                }
                break;
            case DetectedActivity.RUNNING:
                confidence = ActivityConfidence.fromConfidence(result.getActivityConfidence(DetectedActivity.RUNNING));
                if (confidence.exceeds(ActivityConfidence.NONE))
                {
                    if (mode == null)
                    {
                        mode = "Running(" + confidence + ")";
                    }
                    else
                    {
                        mode += "-" + "Running(" + confidence + ")";
                    }
                }
                break;
            }
        }
        if (mode != null)
        {
            return mode;
        }
        else
        {
            return "unknown";
        }
    }
    
    /**
     * Is the monitoring paused.
     * 
     * @return true if monitoring is paused.
     */
    boolean isMonitorPaused()
    {
        return !mResumed;
    }

    /**
     * Is the service monitoring the system.
     * 
     * @return false when monitoring is cancelled.
     */
    boolean isMonitorStarted()
    {
        return mMonitorStarted;
    }
    
    /**
     * Helper method to report activity start failure if the previous failure count is larger than 0.
     * @param count of failed attempts.
     */
    private void reportActivityStartFailure(int count)
    {
        // A count of 0 means this is the first failure, which is not reported.
        if (count > 0)
        {
            HashMap<String, String> data = new HashMap<>();
            data.put("api", Integer.toString(Build.VERSION.SDK_INT));
            data.put("cntPreviousFailedAttempts", Integer.toString(count));
            data.put("appBucket", ActivationHelper.getAppStandbyBucket2(mContext));

            MetricsReporter.getInstance().report(MetricsReporter.Event.ActivityRecognizerStartFailed, data);
        }
    }
    
    /**
     * Helper method to report activity start success if the previous failure count is larger than 0.
     * @param count of failed attempts.
     */
    private void reportActivityStartSuccess(int count)
    {
        // Success is reported only when it ends a run of earlier failures.
        if (count > 0)
        {
            HashMap<String, String> data = new HashMap<>();
            data.put("api", Integer.toString(Build.VERSION.SDK_INT));
            data.put("appBucket", ActivationHelper.getAppStandbyBucket2(mContext));
            data.put("cntPreviousFailedAttempts", Integer.toString(count));

            MetricsReporter.getInstance().report(MetricsReporter.Event.ActivityRecognizerStartSuccess, data);
        }
    }
}
