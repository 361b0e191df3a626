package app.base;

/**
 * An object used in a state that does not allow the call.
 */
public class InvalidStateException extends IllegalStateException {
    public InvalidStateException() {
        super();
    }
}
