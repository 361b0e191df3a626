package app.errors;

/**
 * A log subsystem name registered twice.
 */
public class DuplicateSubsystemException extends RuntimeException {
    public DuplicateSubsystemException(String name) {
        super("duplicate subsystem: " + name);
    }
}
