package sensors;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.motion.FusedEvent;
import app.motion.FusedEventMessage;
import app.motion.FusedListener;
import app.motion.FusedSample;
import app.motion.GravityEvent;
import app.motion.GravityEventMessage;
import app.motion.GravityListener;
import app.motion.GravitySample;
import app.motion.GyroSample;
import app.motion.RawSample;
import app.motion.RawSampleMessage;
import app.motion.TimedVector;
import app.motion.VectorEvent;
import app.motion.VectorEventMessage;
import app.motion.VectorListener;
import app.motion.RawSampleListener;
import app.store.StatusCallback;
import app.task.EventDispatcher;
import app.task.TaskId;

import acorn.core.LibraryLoader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * This class is responsible for managing motion sensor data. It runs a
 * sensor filter and dispatches the combined samples as vehicle data.
 */
public class SensorHub implements StatusCallback, SensorDataSink {

    /**
     * The logger for this class.
     */
    private final AppLogger logger = new AppLogger(Subsystem.ACCELEROMETER);

    /**
     * The singleton instance.
     */
    abstract static class InstanceHolder {
        /**
         * Created by JVM class initialization on the first getInstance call. The constructor,
         * which reads the platform context and the sensor service, therefore runs once and only
         * when first needed.
         */
        static SensorHub instance = new SensorHub();
    }

    /**
     * Gets the singleton instance.
     * @return A handle to the singleton instance.
     */
    public static SensorHub getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Indicates whether the instance start method has been called.
     */
    private boolean started = false;

    /**
     * Flag to indicate that acceleration sensor events are being generated.
     */
    private boolean accelerationActive = false;

    /**
     * Flag to indicate that gyro sensor events are being generated.
     */
    private boolean gyroActive = false;

    /**
     * Flag to indicate that gravity sensor events are being generated.
     */
    private boolean gravityActive = false;

    /**
     * The listener for motion sensor events with acceleration data.
     */
    private VectorListener accelerationSink = null;

    /**
     * The listener for motion sensor events with gyro sensor data.
     */
    private GravityListener gyroSink = null;

    /**
     * The listener for motion sensor events with gravity sensor data.
     */
    private FusedListener gravitySink = null;

    /**
     * The listener for the combined vehicle data.
     */
    private RawSampleListener vehicleListener = null;

    /**
     * The sensor manager instance.
     */
    private final SensorManager sensorManager;

    /**
     * The acceleration sensor.
     */
    private final Sensor accelerometer;

    /**
     * The gyroscope sensor.
     */
    private final Sensor gyroscope;

    /**
     * The gravity sensor.
     */
    private final Sensor gravity;

    /**
     * The filter that blends sensor data into a consistent
     * set of gravity, gyro and acceleration.
     */
    private final SensorFilter filter;

    /**
     * Creates a new SensorHub. A fusion filter is used if the device
     * has a gyroscope, otherwise a complementary filter.
     */
    private SensorHub() {
        super();
        // LibraryLoader must already hold a context when getInstance is first called.
        Context ctx = (Context)LibraryLoader.getLibrary().getContext();
        sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        // Devices that report a gyroscope get FusionFilter, which reads the gyroscope, gravity and
        // linear acceleration sensors. Others get ComplementaryFilter, which works from the
        // accelerometer and a rotation vector.
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            filter = new FusionFilter();
        }
        else {
            filter = new ComplementaryFilter();
        }

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
    }

    /**
     * Passes the sampling rate on to the filter.
     * @param status The new sampling rate.
     */
    @Override
    public void onStatus(int status) {
        // The status value is taken as the sampling rate in Hz. A running filter re-registers its
        // sensors if the rate changed.
        filter.setSamplingRate(status);
    }

    /**
     * Stops the filter if it has been started.
     */
    @Override
    public void onComplete() {
        // Only the first call after a start does anything, so repeated calls do not stop the
        // filter twice.
        if (started) {
            started = false;
            filter.stop();
            vehicleListener = null;
        }
    }

    /**
     * Forwards acceleration sensor events to the event dispatcher.
     */
    private final SensorEventListener accelerationListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            float[] data = event.values;
            // values[0..2] are the x, y and z axes. The sensor event timestamp is kept, not the
            // wall clock.
            TimedVector vec = new TimedVector(event.timestamp, data[0], data[1], data[2]);
            VectorEvent ev= new VectorEvent(vec);
            VectorEventMessage msg = new VectorEventMessage("accelerationData", accelerationSink, ev);
            EventDispatcher.getInstance().dispatch(TaskId.ACCEL, msg, TaskId.ACCEL);
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Forwards gyro sensor events to the event dispatcher.
     */
    private final SensorEventListener gyroListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] data = event.values;
            GravitySample tvec = new GravitySample(event.timestamp, data[0], data[1], data[2]);
            GravityEvent ev = new GravityEvent(tvec);
            GravityEventMessage msg = new GravityEventMessage("gyroData", gyroSink, ev);
            EventDispatcher.getInstance().dispatch(TaskId.ACCEL, msg, TaskId.ACCEL);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Forwards gravity sensor events to the event dispatcher.
     */
    private final SensorEventListener gravityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] data = event.values;
            FusedSample tvec = new FusedSample(event.timestamp, data[0], data[1], data[2]);
            FusedEvent ev = new FusedEvent(tvec);
            FusedEventMessage msg = new FusedEventMessage("gravityData", gravitySink, ev);
            EventDispatcher.getInstance().dispatch(TaskId.ACCEL, msg, TaskId.ACCEL);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    /**
     * Dispatches a combined sample to the vehicle listener.
     * @param timestamp The sample timestamp.
     * @param gyroData The gyro data.
     * @param gravityData The gravity data.
     * @param accelerationData The acceleration data.
     */
    @Override
    public void publish(long timestamp, GravitySample gyroData, FusedSample gravityData, GyroSample accelerationData) {

        // Called from the filter's worker thread, not the sensor callback thread. vehicleListener
        // is read at the moment publish runs.
        RawSample rawData = new RawSample(timestamp, gyroData, gravityData, accelerationData);
        RawSampleMessage msg = new RawSampleMessage("vehicleData", vehicleListener, rawData);
        EventDispatcher.getInstance().dispatch(TaskId.ACCEL, msg, TaskId.ACCEL);
    }

    /**
     * Starts the sensor filter if it is not already started.
     * @param source The object which wishes to be notified of sensor events.
     */
    @Override
    public void onError(RawSampleListener source) {

        // Only the first call after a stop starts the filter. A later source is ignored until
        // onComplete clears started. The hub passes itself as the sink, so samples come back
        // through publish.
        if (!started) {
            started = true;
            vehicleListener = source;
            filter.start(this);
        }
    }
}
