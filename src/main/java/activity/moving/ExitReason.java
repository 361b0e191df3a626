package activity.moving;

/**
 * Why the app's last process ended. The first codes are those of the platform's
 * ApplicationExitInfo reasons; the app adds its own from 100.
 */
public enum ExitReason {
    UNKNOWN(0),
    EXIT_SELF(1),
    SIGNALED(2),
    LOW_MEMORY(3),
    CRASH(4),
    CRASH_NATIVE(5),
    ANR(6),
    INITIALIZATION_FAILURE(7),
    PERMISSION_CHANGE(8),
    EXCESSIVE_RESOURCE_USAGE(9),
    USER_REQUESTED(10),
    USER_STOPPED(11),
    DEPENDENCY_DIED(12),
    OTHER(13),
    NEVER_EXITED(100),
    APP_REINSTALLED(101),
    APP_UPGRADED(102),
    DEVICE_POWER_OFF(103);

    public final int code;

    ExitReason(int code) {
        this.code = code;
    }

    /**
     * An unknown code gives UNKNOWN.
     */
    public static ExitReason fromCode(int code) {
        for (ExitReason reason : values()) {
            if (reason.code == code) {
                return reason;
            }
        }
        return UNKNOWN;
    }
}
