package app.http2;

import app.task.TaskEvent;
import app.task.TaskId;

/**
 * Carries a response from the HTTP channel back to the task that posted the request: the channel
 * completes it and sends it as an event to that task, which then runs it.
 */
public abstract class HttpCallback extends TaskEvent
{
    private final TaskId taskId;
    private HttpResponse response;

    protected HttpCallback(final String name, final TaskId taskId)
    {
        super(name);
        this.taskId = taskId;
    }

    /**
     * The task that runs this callback.
     */
    public TaskId getTaskId()
    {
        return taskId;
    }

    /**
     * @param channelId the channel task that executed the request
     */
    public void complete(final HttpResponse response, final TaskId channelId)
    {
        this.response = response;
    }

    public HttpResponse getResponse()
    {
        return response;
    }
}
