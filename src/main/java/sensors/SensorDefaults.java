package sensors;

/**
 * Default of the persisted "drivingState" flag: 0, TriStateFlag.UNKNOWN.
 */
public final class SensorDefaults {
    public static final int DRIVING_STATE = 0;

    private SensorDefaults() {
    }
}
