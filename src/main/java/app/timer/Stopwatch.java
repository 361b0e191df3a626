/*
 * Times runs on the monotonic clock. elapsed counts from the last start, live while running and
 * fixed at the stop time afterwards. stop also adds the run to a total, and start first stops any
 * run in progress.
 */
package app.timer;

public class Stopwatch
{
    private boolean running = false;
    private long startTime = 0;
    private long stopTime = 0;
    private long accumulated = 0;

    public long elapsed()
    {
        if (running)
            return Clock.getMonotonicTime() - startTime;
        else
            return stopTime - startTime;
    }

    public void start()
    {
        if (running)
            stop();
        startTime = Clock.getMonotonicTime();
        stopTime = startTime;
        running = true;
    }

    public void stop()
    {
        if (!running)
            return;
        stopTime = Clock.getMonotonicTime();
        accumulated += stopTime - startTime;
        running = false;
    }
}
