package app.http2;

import app.timer.Clock;

/**
 * Retry state of one request: its read timeout, how many attempts failed so far, and when the
 * next attempt may go. A failed attempt makes the request wait 30 seconds before it is sent again.
 */
public class RetryPolicy
{
    static final long RETRY_DELAY_MILLIS = 30000;

    private final int timeout;
    private final int maxAttempts;
    private int       attempts;
    /**
     * Monotonic time from which the request may be sent; Long.MAX_VALUE while an attempt is out.
     */
    private long      readyAt;

    public RetryPolicy(final int timeoutMillis, final int maxRetries)
    {
        this.timeout = timeoutMillis;
        this.maxAttempts = maxRetries;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public int getAttempts()
    {
        return attempts;
    }

    public int getMaxAttempts()
    {
        return maxAttempts;
    }

    /**
     * An attempt is out: the request is not ready again until it failed.
     */
    public void start()
    {
        readyAt = Long.MAX_VALUE;
    }

    /**
     * The attempt failed: counts it and starts the retry delay.
     */
    public void advance()
    {
        attempts++;
        readyAt = Clock.getMonotonicTime() + RETRY_DELAY_MILLIS;
    }

    public boolean isReady()
    {
        return Clock.getMonotonicTime() >= readyAt;
    }

    /**
     * False once every allowed attempt failed.
     */
    public boolean isValid()
    {
        return attempts < maxAttempts;
    }
}
