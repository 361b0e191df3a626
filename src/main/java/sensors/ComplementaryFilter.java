package sensors;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.filter.ExponentialFilter;
import app.filter.HighPassFilter;
import app.math.Vector3;
import app.motion.FusedSample;
import app.motion.GravitySample;
import app.motion.GyroSample;
import app.motion.HeadingSample;
import app.motion.TimedVector;
import app.timer.Clock;
import app.timer.CountdownTimer;

import acorn.core.LibraryLoader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * This class applies a complementary filter to accelerometer and rotation vector sensor signals.
 * <p>
 * The accelerometer signal is split by a low pass filter into a gravity vector and a linear
 * acceleration. Angular rates are derived from the rotation vector and are published only while
 * the gravity vector is aligned with the reference vector.
 * </p>
 */
class ComplementaryFilter implements SensorFilter, SensorEventListener {

    /**
     *  This class processes pairs of rotation and acceleration samples on its own looper thread.
     */
    class FilterThread extends Thread {

        /**
         *  The handler for this thread.
         */
        Handler handler;

        /**
         *  Timestamp of the previous acceleration sample.
         */
        private long lastTimestamp = 0;

        /**
         *  Sampling interval.
         */
        private float dt = 0;

        /**
         *  Rotation sample of the previous pair.
         */
        private HeadingSample lastHeading = null;

        /**
         *  Enqueues an item for processing.
         * @param samp The rotation sample.
         * @param acc The acceleration sample.
         */
        final synchronized void enqueue(HeadingSample samp,TimedVector acc) {
            // Each pair becomes one message on the worker looper, so pairs are processed one at a
            // time in arrival order. The handler only exists once run has reached Looper.prepare.
            handler.sendMessage(Message.obtain(handler, 0,new FilterSample(samp.copy(),acc.copy())));
        }

        /**
         *  Converts a rotation quaternion into an angular rate over the given time interval.
         *  @param dt The time interval between samples.
         *  @param newValue The latest rotation sample.
         */
        private GravitySample computeDelta(double dt, HeadingSample newValue) {
            Vector3 vec = newValue.vector;
            Vector3 prev = lastHeading.vector;
            double pw = lastHeading.heading;
            double qw = newValue.heading;
            // The rotation since the previous sample is the conjugate of the previous quaternion
            // times the new one.
            double w = pw * qw + prev.x * vec.x + prev.y * vec.y + prev.z * vec.z;
            double x = pw * vec.x - qw * prev.x - (prev.y * vec.z - prev.z * vec.y);
            double y = pw * vec.y - qw * prev.y - (prev.z * vec.x - prev.x * vec.z);
            double z = pw * vec.z - qw * prev.z - (prev.x * vec.y - prev.y * vec.x);
            if (w < 0) {
                w = -w;
                x = -x;
                y = -y;
                z = -z;
            }
            // w is the scalar part of that unit quaternion. acos of it gives half the
            // rotation angle, and the vector part divided by its sine gives the unit axis.
            // Example: w 0.9998 gives theta/2 of about 0.02 rad, a 0.04 rad rotation. Over
            // dt 0.02 s that is 2 rad/s.
            double thetaOverTwo = Math.acos(Math.min(w, 1.0));
            double sinThetaOverTwo = Math.sin(thetaOverTwo);
            if (sinThetaOverTwo == 0) {
                return new GravitySample();
            }
            // 2 * (theta/2) / dt is the full angle per second.
            double thetaOverTwoPerT = 2 * thetaOverTwo / dt;
            return new GravitySample(x / sinThetaOverTwo * thetaOverTwoPerT,
                    y / sinThetaOverTwo * thetaOverTwoPerT,
                    z / sinThetaOverTwo * thetaOverTwoPerT);
        }

        /**
         *  This is the class which encapsulates a complementary filter input.
         */
        private class FilterSample {
            /**
             *  The rotation input.
             */
            HeadingSample heading;

            /**
             *  The acceleration input.
             */
            TimedVector accel;

            /**
             * Creates a new filter input.
             * @param head The rotation input.
             * @param acc The acceleration input.
             */
            FilterSample(HeadingSample head,TimedVector acc) {
                super();
                heading = head;
                accel = acc;
            }
        }

        /**
         *  This method processes messages queued to the handler.
         */
        public void run() {
            Looper.prepare();
            handler = new Handler((msg) -> {
                FilterSample samp = (FilterSample)msg.obj;
                GravitySample thetaPerT;
                // lastTimestamp 0 means no pair has been seen yet, so dt stays 0 for the first
                // pair, which gives no rate.
                if (lastTimestamp > 0) {
                    // Sensor timestamps are in nanoseconds, so 20_000_000 ns apart gives dt 0.02
                    // s. Only the accelerometer timestamp drives dt.
                    dt = (float)(samp.accel.getTimestamp() - lastTimestamp) * 1.0e-9f;
                }
                lastTimestamp = samp.accel.getTimestamp();
                // Gravity is updated for every pair, but rates are published only while
                // stationary. The bias filter therefore sees only those samples.
                processAccel(samp.accel);

                if (isStationary() && dt > 0) {
                    // convert the quaternion values to axis and angles and prescale to dt.
                    thetaPerT = computeDelta(dt, samp.heading);
                    thetaPerT = subtractBias(thetaPerT);
                    thetaPerT.vector.scale(0.2f);
                    // The published sample is stamped with the wall clock. Sensor timestamps serve
                    // only to compute dt.
                    SensorDataSink sink = listener;
                    if (sink != null) {
                        sink.publish(Clock.getWallClock(),
                                thetaPerT,
                                new FusedSample(gravityVector),
                                new GyroSample(filteredAcceleration));
                    }
                }
                lastHeading = samp.heading;
                return true;
            });
            Looper.loop();
        }
    }

    /**
     * The class logger.
     */
    private final AppLogger logger = new AppLogger(Subsystem.ACCELEROMETER);

    /**
     * The canonically expected gravity vector.
     */
    private static final Vector3 GRAVITY_REFERENCE = new Vector3(0,0,1.0);

    /**
     * The dot product above which the gravity vector counts as aligned with the reference.
     */
    private static final float FINGER_ERROR = 0.99990f;

    /**
     * Accelerometer and rotation filtering thread.
     */
    FilterThread worker = new FilterThread();

    /**
     * The sensor manager instance.
     */
    private final SensorManager sensorManager;

    /**
     * The acceleration sensor.
     */
    private final Sensor accelerometer;

    /**
     * The rotation sensor.
     */
    private final Sensor gyroscope;

    /**
     * The listener for motion sensor events with integrated motion data.
     */
    private volatile SensorDataSink listener = null;

    /**
     * The exponential filter setting for the gyro bias removal.
     */
    private float biasAlpha = 0;

    /**
     * The exponential filter setting for the accelerometer for the gravity signal.
     */
    private float accelAlpha = 0;

    /**
     * The low pass filtered gravity vector.
     */
    private final Vector3 gravityVector = new Vector3();

    /**
     * The acceleration with the gravity vector removed.
     */
    private final Vector3 filteredAcceleration = new Vector3();

    /**
     * The sampling rate in Hz.
     */
    private int sampleRate;

    /**
     * Timer after which pending samples are discarded.
     */
    private CountdownTimer throttle;

    /**
     * The latest accelerometer sample not yet queued.
     */
    private TimedVector lastAccel = null;

    /**
     * The latest rotation sample not yet queued.
     */
    private HeadingSample lastGyro = null;

    /**
     * The low pass filtered gyro bias.
     */
    private final GravitySample gyroBias = new GravitySample();

    /**
     * The x axis acceleration filter.
     */
    private HighPassFilter accelFilterX;

    /**
     * The y axis acceleration filter.
     */
    private HighPassFilter accelFilterY;

    /**
     * The z axis acceleration filter.
     */
    private HighPassFilter accelFilterZ;

    /**
     * The filtered x axis gyro bias value.
     */
    private ExponentialFilter gyroBiasFilterX;

    /**
     * The filtered y axis gyro bias value.
     */
    private ExponentialFilter gyroBiasFilterY;

    /**
     * The filtered z axis gyro bias value.
     */
    private ExponentialFilter gyroBiasFilterZ;

    /**
     * Creates a new instance and starts the filter thread.
     */
    ComplementaryFilter() {
        super();
        Context ctx = (Context)LibraryLoader.getLibrary().getContext();
        sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            logger.warn(this,"this device does not have an acceleration sensor");
        }
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            // Without a gyroscope, the geomagnetic rotation vector is used. Android derives it
            // from the accelerometer and magnetometer, and onSensorChanged handles both types the
            // same way.
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        else {
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        }
        if (gyroscope == null) {
            logger.warn(this,"this device does not have a rotation sensor");
        }
        // Filters for rate 0 until setSamplingRate sets the real rate, so a start without it
        // still has them.
        setSamplingRate(0);
        // The worker looper runs for the life of this object. stop only unregisters the sensors.
        worker.start();
    }

    /**
     * Computes the exponential filter value.
     * @param fc Cutoff frequency in Hz.
     * @param dt Sampling frequency in Hz.
     * @return Returns the low pass alpha coefficient.
     */
    private float computeAlpha(float fc, float dt) {
        float tau = timeConstant(fc);
        // dt receives the sampling rate in Hz here, so 1 / dt is the sample period. Example: fc
        // 0.5 Hz gives tau 0.318 s, and at 50 Hz alpha = 0.318 / (0.02 + 0.318) = 0.941. A rate of
        // 0 makes 1 / dt infinite and alpha 0.
        float alpha = tau / (1 / dt + tau);
        logger.info(this,"using a filter with parameters fsample(" + dt + "Hz)" +
                         " fcut(" + fc + "Hz) RC(" + tau + "s) alpha(" + alpha + ")");
        return alpha;
    }

    /**
     * Updates the low pass state with a sample and returns the high pass part of the sample.
     * @param alpha The exponential smoothing coefficient.
     * @param sample The latest sample.
     * @param state The low pass state, updated in place.
     * @return Returns the sample minus the new low pass value.
     */
    private static double lowPass(double alpha, double sample, FilterState state) {
        // Java passes doubles by value, so the running low pass value lives in a FilterState that
        // the caller reads back. Example: alpha 0.94, state 9.0 and sample 10.0 leave state 9.06
        // and return 0.94.
        state.value = mix(alpha, sample, state.value);
        return sample - state.value;
    }

    /**
     * Return the RC time constant in seconds for a cutoff frequency.
     * @param fc Frequency in Hz.
     */
    private float timeConstant(float fc) {
        // tau = 1 / (2 pi fc). 0.5 Hz gives 0.318 s and 0.75 Hz gives 0.212 s.
        return (float)(1 / (fc * 2 * Math.PI));
    }

    /**
     * Check to see if the vehicle is considered stationary
     * @return Returns true if the normalized gravity vector is aligned with the reference vector.
     */
    private boolean isStationary() {
        // A dot product above 0.9999 means the gravity vector is within about 0.8 degrees of the
        // +z axis.
        return GRAVITY_REFERENCE.dot(gravityVector.normalize()) > FINGER_ERROR;
    }

    /**
     * Exponential smoothing step.
     * @param alpha The smoothing coefficient.
     * @param newValue The sample value to be combined.
     * @param previousValue The previous filtered value.
     * @return Returns the new filtered value.
     */
    private static double mix(double alpha, double newValue, double previousValue) {
        // alpha weights the previous value. Near 1 it smooths heavily, and 0 returns newValue
        // unchanged.
        return previousValue * alpha + (1 - alpha) * newValue;
    }

    /**
     * Splits an acceleration sample into the gravity vector and the filtered acceleration.
     * @param accelData The acceleration values.
     */
    private void processAccel(TimedVector accelData) {
        // The gravity vector is the low pass state, and what the low pass removes becomes
        // filteredAcceleration.
        FilterState f1 = new FilterState(gravityVector.x);
        FilterState f2 = new FilterState(gravityVector.y);
        FilterState f3 = new FilterState(gravityVector.z);
        filteredAcceleration.x = lowPass(accelAlpha, accelData.vector.x, f1);
        filteredAcceleration.y = lowPass(accelAlpha, accelData.vector.y, f2);
        filteredAcceleration.z = lowPass(accelAlpha, accelData.vector.z, f3);
        // Each FilterState holds its own copy of a component, so the new values must be written
        // back.
        gravityVector.x = f1.value;
        gravityVector.y = f2.value;
        gravityVector.z = f3.value;
        accelFilterX.filter(accelData.vector.x);
        accelFilterY.filter(accelData.vector.y);
        accelFilterZ.filter(accelData.vector.z);
        accelFilterX.getLowPassValueFloat();
        accelFilterY.getLowPassValueFloat();
        accelFilterZ.getLowPassValueFloat();
    }

    /**
     * Removes the long term bias from the gyro data. The bias is tracked with an exponential
     * filter, y = y*alpha + x*(1 - alpha).
     * @param gyroData The gyro data, modified in place.
     */
    private GravitySample subtractBias(GravitySample gyroData) {
        // The bias includes the current sample before it is subtracted. Example: biasAlpha 0.914,
        // bias 0.10 and sample 0.20 give bias 0.1086 and output 0.0914.
        gyroBias.vector.x = mix(biasAlpha,gyroData.vector.x,gyroBias.vector.x);
        gyroBias.vector.y = mix(biasAlpha,gyroData.vector.y,gyroBias.vector.y);
        gyroBias.vector.z = mix(biasAlpha,gyroData.vector.z,gyroBias.vector.z);
        gyroBiasFilterX.filter(gyroData.vector.x);
        gyroBiasFilterY.filter(gyroData.vector.y);
        gyroBiasFilterZ.filter(gyroData.vector.z);
        // gyroData is changed in place and also returned.
        gyroData.vector.x -= gyroBias.vector.x;
        gyroData.vector.y -= gyroBias.vector.y;
        gyroData.vector.z -= gyroBias.vector.z;
        return gyroData;
    }

    /**
     * Set the sensor sampling rate. If the rate changes while running, the sensors are
     * re-registered.
     * @param newRate The new sampling rate in Hz.
     */
    public void setSamplingRate(int newRate) {
        boolean needsResume = false;
        // Sensors are registered with a fixed period, so a running filter must re-register to
        // apply a new rate.
        if (sampleRate != newRate && running) {
            stopSensors();
            needsResume = true;
        }
        sampleRate = newRate;

        // update the complementary values
        logger.info(this,"calculate alpha for gravity filter");
        // Coefficients and filters are rebuilt on every call, even while stopped. This must have
        // run before the first pair reaches processAccel or subtractBias.
        runOnWorker(() -> {
            accelAlpha = computeAlpha(0.5f,sampleRate);
            accelFilterX = new HighPassFilter(new ExponentialFilter(0.5,sampleRate));
            accelFilterY = new HighPassFilter(new ExponentialFilter(0.5,sampleRate));
            accelFilterZ = new HighPassFilter(new ExponentialFilter(0.5,sampleRate));

            logger.info(this,"calculate alpha for simulated gyro bias removal filter");
            biasAlpha = computeAlpha(0.75f,sampleRate);
            gyroBiasFilterX = new ExponentialFilter(0.75,sampleRate);
            gyroBiasFilterY = new ExponentialFilter(0.75,sampleRate);
            gyroBiasFilterZ = new ExponentialFilter(0.75,sampleRate);
        });

        if (needsResume) {
            startSensors();
        }
    }

    /**
     * Start the filter operations if the filter has not already been started.
     *
     * @param targetListener The listener for the filtered samples.
     */
    public void start(SensorDataSink targetListener) {
        // Repeated starts keep the first listener until stop.
        if (!running) {
            running = true;
            listener = targetListener;
            startSensors();
        }
    }

    /**
     * Stop the filter operations if the filter has been started.
     */
    public void stop() {
        if (running) {
            running = false;
            stopSensors();
            listener = null;
        }
    }

    private boolean running;

    /**
     * Start the acceleration and rotation sensors.
     */
    private void startSensors() {
        // Clears state from any earlier run, so no stale half pair or old gravity estimate carries
        // over.
        runOnWorker(() -> {
            filteredAcceleration.reset();
            gravityVector.reset();
            worker.lastTimestamp = 0;
            worker.dt = 0;
            worker.lastHeading = null;
        });
        lastGyro = null;
        lastAccel = null;
        // Integer division: 500 / sampleRate gives 10 at 50 Hz and 0 above 500 Hz. A rate of 0
        // also gives 0. A period of 0 runs without a throttle.
        int period = sampleRate == 0 ? 0 : 500 / sampleRate;
        throttle = period == 0 ? null : new CountdownTimer(period);
        // Android takes the period in microseconds, so 50 Hz gives 20_000. Rate 0 passes 0, which
        // is SENSOR_DELAY_FASTEST.
        sensorManager.registerListener(this, accelerometer, sampleRate == 0 ? 0 : 1_000_000 / sampleRate );
        sensorManager.registerListener(this, gyroscope,sampleRate == 0 ? 0 : 1_000_000 / sampleRate);
    }

    /**
     * Stop the acceleration and rotation sensors.
     */
    private void stopSensors() {
        // Removes this listener from both sensors in one call.
        sensorManager.unregisterListener(this);
    }

    /**
     * Runs a task on the worker looper, in order with queued pairs, or directly before it exists.
     * @param task The task to run.
     */
    private void runOnWorker(Runnable task) {
        Handler h = worker.handler;
        if (h != null) {
            h.post(task);
        } else {
            task.run();
        }
    }

    /**
     * Collects acceleration and rotation samples and queues them as pairs.
     * @param event The signals values contained within the sensor event.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // On expiry any half-built pair is dropped. The timer is restarted only here, not after
        // each queued pair.
        if (throttle != null && throttle.isExpired()) {
            lastGyro = null;
            lastAccel = null;
            throttle.restart();
        }
        switch (event.sensor.getType())  {
            case Sensor.TYPE_ACCELEROMETER:
                lastAccel = new TimedVector(event.timestamp,event.values[0],event.values[1],event.values[2]);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                lastGyro = new HeadingSample(event.timestamp, event.values[0], event.values[1],event.values[2],event.values[3]);
                // A rotation sample only waits. A pair is queued when an accelerometer event finds
                // a rotation sample already stored.
                return;
        }
        // A newer sample of one type replaces an unpaired older one, so at most one pair is queued
        // per accelerometer event.
        if ((throttle == null || !throttle.isExpired()) && lastGyro!= null && lastAccel != null) {
            worker.enqueue(lastGyro,lastAccel);
            lastGyro = null;
            lastAccel = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Simple mutable value so filter state can be updated by reference.
     */
    private static class FilterState {
        double value;

        FilterState(double newValue) {
            value = newValue;
        }
    }
}
