package app.http2;

import acorn.core.LibraryLoader;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.store.Observer;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.task.TaskTimer;
import app.timer.TimerScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The transport task (TaskId.TRANS). It queues each request of the OTA task in the volatile queue,
 * or in the persistent queue when the request is reliable, sends them over HTTP channel tasks
 * (TaskId.HTTP0 and up, made by the platform library) and hands each result back to the OTA task
 * as a Result.
 */
public class HttpTransport extends ManagedTask
{
    private static final AppLogger     LOG = new AppLogger(Subsystem.TRANSPORT);

    private final VolatileMessageQueue   volatileQueue;
    private final PersistentMessageQueue persistentQueue;

    /**
     * A request to send, from the OTA task.
     */
    public static class Request extends Message2
    {
        final long        transactionId;
        final HttpMessage message;
        final int         timeout;
        final int         retries;

        /**
         * @param timeout the read timeout of each attempt in milliseconds
         * @param retries the number of attempts
         */
        public Request(final long transactionId, final HttpMessage message, final int timeout, final int retries)
        {
            this.transactionId = transactionId;
            this.message = message;
            this.timeout = timeout;
            this.retries = retries;
        }
    }

    /**
     * The outcome of a request for the OTA task: the server's response, a local acceptance, or a
     * local error (status -1).
     */
    public static class Result extends Message2
    {
        private final long         transactionId;
        private final HttpResponse response;

        Result(final long transactionId, final HttpResponse response)
        {
            this.transactionId = transactionId;
            this.response = response;
        }

        public long getTransactionId()
        {
            return transactionId;
        }

        public HttpResponse getResponse()
        {
            return response;
        }
    }

    /**
     * Sends the pending messages again once a failed request's retry delay is over.
     */
    private static class RetryTimer extends TaskTimer
    {
        RetryTimer(final TaskId owner)
        {
            super("http retry", owner);
        }
    }

    /**
     * @param channels the number of HTTP channels: the persistent queue gets a channel of its own
     *                 when there are two or more, else it shares the volatile queue's
     */
    public HttpTransport(final int channels)
    {
        super(TaskId.TRANS);
        final Observer first = (Observer) LibraryLoader.getLibrary().openLocation(TaskId.HTTP0);
        final Observer second = channels > 1 ? (Observer) LibraryLoader.getLibrary().openLocation(TaskId.HTTP1) : first;
        volatileQueue = new VolatileMessageQueue(this, first);
        persistentQueue = new PersistentMessageQueue(this, second);
    }

    @Override
    public boolean isOpen()
    {
        if (!super.isOpen())
        {
            return false;
        }
        volatileQueue.start(-1);
        persistentQueue.start(-1);
        return true;
    }

    @Override
    public boolean close(final boolean forceClose)
    {
        volatileQueue.shutdown();
        persistentQueue.shutdown();
        return super.close(forceClose);
    }

    @Override
    protected void handleUnknownMessage(final TaskId source, final Message2 msg)
    {
        if (!(msg instanceof Request))
        {
            super.handleUnknownMessage(source, msg);
            return;
        }
        final Request request = (Request) msg;
        if (request.message.isReliable())
        {
            persistentQueue.enqueue(request.transactionId, request.message, request.timeout, request.retries);
        }
        else
        {
            volatileQueue.enqueue(request.transactionId, request.message, request.timeout, request.retries);
        }
        AbstractMessageQueue.sendPendingAll();
    }

    @Override
    protected void handleTimer(final TaskTimer timer)
    {
        if (timer instanceof RetryTimer)
        {
            AbstractMessageQueue.sendPendingAll();
        }
        else
        {
            super.handleTimer(timer);
        }
    }

    /**
     * The task that runs the queues' response callbacks.
     */
    TaskId getRegistry()
    {
        return getTaskId();
    }

    boolean isConnected()
    {
        final Context context = (Context) LibraryLoader.getLibrary().getContext();
        final NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    boolean isEnabled()
    {
        return isRunning();
    }

    void prepareRequest(final HttpRequest request)
    {
        LOG.trace(this, "sending " + request);
    }

    /**
     * Every response a queue received, before the queue acts on it; status -1 is a local error.
     */
    void handleResponse(final int status, final HttpResponse response, final HttpRequest request)
    {
        if (status == -1 || status >= 500)
        {
            LOG.warn(this, "request failed: " + response);
            // The queue starts the retry delay just after this call, hence the extra second.
            TimerScheduler.getInstance().schedule(new RetryTimer(getTaskId()), RetryPolicy.RETRY_DELAY_MILLIS + 1000);
        }
        else
        {
            LOG.trace(this, "received " + response);
        }
    }

    void sendHttpResponse(final HttpResponse response, final long transactionId)
    {
        sendMsg(TaskId.OTA, new Result(transactionId, response));
    }

    void sendLocalResponse(final String body, final long transactionId)
    {
        final HttpResponse response = new HttpResponse(200, 0);
        response.getBody().setJsonContentType();
        response.getBody().setStringEntity(body);
        sendHttpResponse(response, transactionId);
    }

    void sendLocalError(final int errorCode, final long transactionId, final String diagnostic)
    {
        sendHttpResponse(new HttpResponse(0, errorCode, diagnostic), transactionId);
    }
}
