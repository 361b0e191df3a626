/*
 * Per-read classifier of sensor samples into state events, with flush and reset hooks.
 */
package flux;

import statemachine.StateEvent;
import sensor.SensorData;

public interface EventEngine {
    StateEvent computeEvent(SensorData sensorData, int i, int i2);

    void flush();

    void resetState(SensorData sensorData);
}
