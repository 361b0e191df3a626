package app.sensors;

import sensors.SensorDefaults;

/**
 * Defaults of the persisted "drivingState" and "passengerState" flags: TriStateFlag.UNKNOWN.
 */
public final class StateDefaults {
    public static final int DRIVING_DEFAULT = SensorDefaults.DRIVING_STATE;
    public static final int PASSENGER_DEFAULT = 0;

    private StateDefaults() {
    }
}
