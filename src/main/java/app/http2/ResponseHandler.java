package app.http2;

/**
 * Receives the response to a request it posted to the HTTP channel.
 */
public interface ResponseHandler
{
    void onResponse(HttpResponse response, HttpRequest request);
}
