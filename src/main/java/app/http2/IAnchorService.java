package app.http2;

import app.task.TaskId;

/**
 * Hands a queue's request and its response back to the queue (its ResponseHandler) on the queue
 * owner's task.
 */
class IAnchorService extends HttpCallback
{
    private final ResponseHandler handler;
    private final HttpRequest     request;

    IAnchorService(final TaskId taskId, final ResponseHandler handler, final HttpRequest request)
    {
        super("http response", taskId);
        this.handler = handler;
        this.request = request;
    }

    @Override
    public void run()
    {
        handler.onResponse(getResponse(), request);
    }
}
