package errors;

/**
 * A task id name registered twice.
 */
public class DuplicateTaskIdException extends RuntimeException {
    public DuplicateTaskIdException(String name) {
        super("duplicate task id: " + name);
    }
}
