/*
 * Holds the two request method codes and turns a code back into its name.
 */
package app.http2;

/**
 * Request method codes as HttpMessage stores them: 1 GET, 2 POST.
 */
public final class HttpMethods
{
    public static final int GET  = 1;
    public static final int POST = 2;

    private HttpMethods()
    {
    }

    public static String methodName(final int method)
    {
        switch (method)
        {
            case GET:
                return "GET";
            case POST:
                return "POST";
            default:
                // Any other code keeps its number, so 7 gives UNKNOWN(7).
                return "UNKNOWN(" + method + ")";
        }
    }
}
