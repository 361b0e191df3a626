/*
 * Countdown over a fixed interval on the monotonic clock: the deadline is the start time plus the
 * interval. Expiry, remaining time and a rounded remaining percentage are all measured against it,
 * and restart moves it out again.
 */
package app.timer;

public class CountdownTimer
{
    private final long interval;
    private long deadline;

    public CountdownTimer(long interval)
    {
        this.interval = interval;
        deadline = Clock.getMonotonicTime() + interval;
    }

    public boolean isExpired()
    {
        return Clock.getMonotonicTime() >= deadline;
    }

    public long remainingMillis()
    {
        long remaining = deadline - Clock.getMonotonicTime();
        return remaining < 0 ? 0 : remaining;
    }

    public int remainingPercent()
    {
        if (isExpired())
            return 0;

        long remaining = remainingMillis();
        // The percentage is taken in tenths and rounded half up. With 2345 ms left of 10000,
        // percent is 234, so 23 with fraction 4 gives 23; with 2355 ms left, 235 gives 24.
        long percent = 1000 * remaining / interval;
        long percentInt = (int) percent / 10;
        long percentFrac = percent % 10;
        return (percentFrac <= 4) ? (int) percentInt : (int) percentInt + 1;
    }

    public void restart()
    {
        deadline = Clock.getMonotonicTime() + interval;
    }

    /**
     * With restartNow the deadline is the current time, so the timer starts out already expired.
     */
    public CountdownTimer(long interval, boolean restartNow)
    {
        this.interval = interval;
        if (restartNow)
            deadline = Clock.getMonotonicTime();
        else
            deadline = Clock.getMonotonicTime() + interval;
    }
}
