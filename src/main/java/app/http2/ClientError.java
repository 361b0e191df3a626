package app.http2;

/**
 * Local error codes that the transport and the queues report instead of an HTTP status.
 */
public final class ClientError
{
    private ClientError()
    {
    }

    public static String describeError(final int code)
    {
        final String text;
        switch (code)
        {
            case 1:
                text = "transport not open";
                break;
            case 3:
                text = "connection failed";
                break;
            case 6:
                text = "no response from server";
                break;
            case 8:
                text = "message discarded";
                break;
            case 10:
                text = "host changed during request";
                break;
            case 11:
                text = "response integrity check failed";
                break;
            default:
                text = "unknown error";
                break;
        }
        return code + " (" + text + ")";
    }
}
