package flux;

/**
 * Default of the persisted "fluxContext" motion state: 0, MotionState.UNKNOWN.
 */
public final class FluxDefaults {
    public static final int CONTEXT = 0;

    private FluxDefaults() {
    }
}
