package errors;

/**
 * Thrown when a message needs the server host and none is stored yet.
 */
public class HostNotSetException extends RuntimeException
{
    public HostNotSetException()
    {
        super("server host not set");
    }
}
