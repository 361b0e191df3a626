/*
 * Represents one outgoing HTTP request: it carries the message body, target URI, transaction id,
 * sequence number, headers and a RetryPolicy built from the timeout and retry limit. Callers add
 * headers, then call markSent, which stamps a monotonic start time and starts the retry timer, and
 * getElapsedMillis measures from that stamp. The HTTP method is copied from the message when the
 * request is built, so it cannot differ from the body's method later.
 */
package app.http2;

import app.task.Message2;
import app.timer.Clock;
import metrics.CounterMetric;
import platform.OsVersionHelper;

public class HttpRequest extends Message2
{
    private final HttpMessage body;
    private final String      uri;
    private final long        transactionId;
    private final int         method;
    private final int         seqNum;
    private final HttpHeaders headers;
    private final RetryPolicy timer;
    private long              sendStartTime;
    private CounterMetric     successListener;
    private CounterMetric     failureListener;

    /**
     * Stores seqNo and also sends it as the X-SEQ header, so a request built with sequence 7
     * carries X-SEQ: 7.
     */
    public HttpRequest(final String url, final int seqNo, final long transactionId, final HttpMessage msg, final int timeoutMillis, final int maxRetries)
    {
        this.uri = url;
        this.transactionId = transactionId;
        this.method = msg.getMethod();
        this.seqNum = seqNo;
        this.headers = new HttpHeaders();
        this.body = msg;

        this.timer = new RetryPolicy(timeoutMillis, maxRetries);
        // Stays zero until markSent runs, so getElapsedMillis called before any send returns the
        // raw monotonic clock value.
        this.sendStartTime = 0;

        addHeader("X-SEQ", String.valueOf(seqNo));
    }

    /**
     * Constructs a request without a sequence number.
     */
    public HttpRequest(final String url, final long transactionId, final HttpMessage msg, final int timeoutMillis, final int maxRetries)
    {
        this.uri = url;
        this.transactionId = transactionId;
        this.method = msg.getMethod();
        // The sequence number is fixed at 0 and no X-SEQ header is added, unlike the other
        // constructor.
        this.seqNum = 0;
        this.headers = new HttpHeaders();
        this.body = msg;

        this.timer = new RetryPolicy(timeoutMillis, maxRetries);
        this.sendStartTime = 0;
    }

    public final String getUri()
    {
        return this.uri;
    }

    void setListeners(final CounterMetric successCounter, final CounterMetric failureCounter)
    {
        this.successListener = successCounter;
        this.failureListener = failureCounter;
    }

    final void markSent()
    {
        // Each call overwrites the start stamp and starts the retry timer again, so elapsed time
        // is measured from the latest send.
        sendStartTime = Clock.getMonotonicTime();
        timer.start();
    }

    public final void addHeader(final String key, final String value)
    {
        headers.add(key, value);
    }

    public final HttpMessage getBody()
    {
        return this.body;
    }

    public final HttpHeaders getHeaders()
    {
        return this.headers;
    }

    public final int getMethod()
    {
        return this.method;
    }

    @Override
    public String toString()
    {
        // Debug builds include every header and the body; otherwise only the URI, timeout,
        // sequence number and method name are printed.
        if (OsVersionHelper.isDebugEnabled())
        {
            return new StringBuffer().append("HTTP REQUEST URI: ")
                .append(uri)
                .append("\nSEQNUM: ")
                .append(seqNum)
                .append("\nTIMEOUT: ")
                .append(timer.getTimeout())
                .append("ms\nMETHOD: ")
                .append(HttpMethods.methodName(method))
                .append("\nHEADERS:\n")
                .append(headers.toString())
                .append("BODY:\n")
                .append(body.toString())
                .toString();
        }
        else
        {
            return new StringBuffer().append("HTTP_REQUEST URI: ")
                .append(uri)
                .append("\nTIMEOUT: ")
                .append(timer.getTimeout())
                .append("ms\nSEQNUM: ")
                .append(seqNum)
                .append("\nMETHOD: ")
                .append(HttpMethods.methodName(method))
                .toString();
        }
    }

    RetryPolicy getTimer()
    {
        return timer;
    }

    public final int getSeqNum()
    {
        return seqNum;
    }

    final long getElapsedMillis()
    {
        // Time since the most recent markSent, on the same monotonic clock that set sendStartTime.
        return Clock.getMonotonicTime() - sendStartTime;
    }

    public int getTimeout()
    {
        return timer.getTimeout();
    }

    public long getTransactionId()
    {
        return transactionId;
    }
}
