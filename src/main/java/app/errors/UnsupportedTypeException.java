package app.errors;

/**
 * Thrown for a message type name that has no registered message class.
 */
public class UnsupportedTypeException extends RuntimeException
{
    public UnsupportedTypeException(String type)
    {
        super("unsupported message type: " + type);
    }
}
