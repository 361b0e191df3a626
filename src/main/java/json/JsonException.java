package json;

/**
 * A JSON text that does not parse, or a key or index that is missing or of another type.
 */
public class JsonException extends RuntimeException {
    public JsonException(String message) {
        super(message);
    }

    public JsonException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
