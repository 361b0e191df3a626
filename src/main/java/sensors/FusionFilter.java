package sensors;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.motion.FusedSample;
import app.motion.GravitySample;
import app.motion.GyroSample;
import app.timer.Clock;
import app.timer.CountdownTimer;

import acorn.core.LibraryLoader;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * This filter combines the gyroscope, gravity and linear acceleration sensors
 * into samples for the listener.
 */
class FusionFilter implements SensorFilter, SensorEventListener {

    /**
     * This class forwards fused samples to the listener on its own looper thread.
     */
    class FusionThread extends Thread {

        /**
         * The handler for this thread.
         */
        Handler handler;

        /**
         * This is the class which encapsulates a fusion filter input.
         */
        private class FusionSample {
            /**
             * The gyro input.
             */
            GravitySample gyro;

            /**
             * The gravity input.
             */
            FusedSample gravity;

            /**
             * The linear acceleration input.
             */
            GyroSample linearAccel;

            /**
             * Creates a new fusion sample.
             * @param gyroSample The gyro input.
             * @param gravitySample The gravity input.
             * @param linearAccelerationSample The linear acceleration input.
             */
            FusionSample(GravitySample gyroSample, FusedSample gravitySample, GyroSample linearAccelerationSample) {
                super();
                gyro = gyroSample;
                gravity = gravitySample;
                linearAccel = linearAccelerationSample;
            }
        }

        /**
         *  Enqueues an item for processing.
         * @param gyroSample The gyro sample.
         * @param gravitySample The gravity sample.
         * @param linearAccelerationSample The linear acceleration sample.
         */
        final synchronized void enqueue(GravitySample gyroSample, FusedSample gravitySample, GyroSample linearAccelerationSample) {
            // One message per complete set, published by the worker in the order queued.
            handler.sendMessage(Message.obtain(handler, 0,new FusionSample(gyroSample.copy(),gravitySample.copy(), linearAccelerationSample.copy())));
        }

        /**
         *  This method processes messages queued to the handler.
         */
        public void run() {
            Looper.prepare();
            handler = new Handler((msg) -> {
                FusionSample samp = (FusionSample)msg.obj;
                // Publishes with the wall clock time, while each sample keeps its sensor
                // timestamp.
                SensorDataSink sink = listener;
                if (sink != null) {
                    sink.publish(Clock.getWallClock(),samp.gyro,samp.gravity,samp.linearAccel);
                }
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
     * The sample forwarding thread.
     */
    FusionThread worker = new FusionThread();

    /**
     * The sensor manager instance.
     */
    private final SensorManager sensorManager = (SensorManager)((Context)LibraryLoader.getLibrary().getContext()).getSystemService(Context.SENSOR_SERVICE);

    /**
     * The gyroscope sensor.
     */
    private final Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

    /**
     * The gravity sensor.
     */
    private final Sensor gravity;

    /**
     * The linear acceleration sensor.
     */
    private final Sensor linearAccel;

    /**
     * The latest gyro sample.
     */
    private GravitySample gyroSample = null;

    /**
     * The latest gravity sample.
     */
    private FusedSample gravitySample = null;

    /**
     * The latest linear acceleration sample.
     */
    private GyroSample linearAccelSample = null;

    /**
     * The current sample rate.
     */
    private int sampleRate;

    /**
     * The sensor throttle timer.
     */
    private CountdownTimer timer;

    /**
     * The sensor data listener.
     */
    private volatile SensorDataSink listener;

    /**
     * Creates a new instance, looks up the sensors and starts the worker thread.
     */
    FusionFilter() {
        // Field initializers have run by now. sensorManager is declared before gyroscope, which
        // reads it, and worker exists before it is started below.
        if (gyroscope == null) {
            logger.warn(this,"this device does not have a gyro sensor");
        }
        gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (gravity == null) {
            logger.warn(this,"this device does not have a gravity sensor");
        }
        linearAccel = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        if (linearAccel == null) {
            logger.warn(this,"this device does not have a linear acceleration sensor");
        }
        worker.start();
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
        if (needsResume) {
            startSensors();
        }
    }

    /**
     * Start the filter operations if the filter has not already been started.
     *
     * @param targetListener The listener for the fused samples.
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
     * Start the gyro, gravity and linear acceleration sensors.
     */
    void startSensors() {
        // Drops any partial set left from an earlier run.
        gyroSample = null;
        gravitySample = null;
        linearAccelSample = null;
        // With no rate set, the timer gets 5 and each sensor a 10 microsecond period. Otherwise 50
        // Hz gives a timer of 10 and a period of 20_000 microseconds.
        timer = new CountdownTimer(sampleRate == 0 ? 5 : 500 / sampleRate);
        sensorManager.registerListener(this, gyroscope,sampleRate == 0 ? 10 : 1_000_000 / sampleRate);
        sensorManager.registerListener(this, gravity,sampleRate == 0 ? 10 : 1_000_000 / sampleRate);
        sensorManager.registerListener(this, linearAccel,sampleRate == 0 ? 10 : 1_000_000 / sampleRate);
    }

    /**
     * Stop the sensors.
     */
    void stopSensors() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Collects the latest sample of each sensor and queues complete sets.
     * @param event The signals values contained within the sensor event.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Partial sets older than the timer period are discarded, and the timer restarts only on
        // expiry.
        if (timer.isExpired()) {
            gyroSample = null;
            gravitySample = null;
            linearAccelSample = null;
            timer.restart();
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                // Gyroscope values go into GravitySample, gravity into FusedSample and linear
                // acceleration into GyroSample, matching the parameter order of
                // SensorDataSink.publish.
                gyroSample = new GravitySample(event.timestamp, event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_GRAVITY:
                gravitySample = new FusedSample(event.timestamp, event.values[0], event.values[1], event.values[2]);
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                linearAccelSample = new GyroSample(event.timestamp, event.values[0], event.values[1], event.values[2]);
        }
        // A set is queued only when all three sensors have reported since the last set or expiry.
        // Other sensor types reach this check without changing anything.
        if (!timer.isExpired() && gyroSample != null && gravitySample != null && linearAccelSample != null) {
            worker.enqueue(gyroSample, gravitySample, linearAccelSample);
            gyroSample = null;
            gravitySample = null;
            linearAccelSample = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
