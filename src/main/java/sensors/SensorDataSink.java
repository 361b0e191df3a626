package sensors;

import app.motion.FusedSample;
import app.motion.GravitySample;
import app.motion.GyroSample;

/**
 * This is the interface implemented by an object which wishes to be informed of
 * motion sensor events.
 */
interface SensorDataSink {
    /**
     * Called when new motion sensor data is available.
     * @param timestamp The sample timestamp.
     * @param gyroData The latest gyro sensor data.
     * @param gravityData The latest gravity sensor data.
     * @param accelerationData The latest acceleration sensor data.
     */
    void publish(long timestamp, GravitySample gyroData, FusedSample gravityData, GyroSample accelerationData);
}
