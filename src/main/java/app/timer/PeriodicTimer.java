/*
 * Period gate on server time whose last fire time persists under a key built from the period and
 * suffix. On first creation the current time is saved and the immediate flag is kept; later
 * instances load the saved time and drop the flag. isDue turns true once a full period has passed,
 * or while immediate is set, and advance moves the fire time forward by whole elapsed periods.
 */
package app.timer;

import acorn.core.SessionUtils;
import app.registry.PersistedValue;

public class PeriodicTimer
{
    private final int period;
    private final String key;
    private final PersistedValue timer;
    private boolean immediate;
    private long nextFire;

    public PeriodicTimer(int period, String suffix, boolean immediate)
    {
        long now = SessionUtils.getServerTimeMillis();
        this.period = period;
        key = "periodicTimer_" + period + "_" + suffix;
        timer = new PersistedValue(key, now);
        if (timer.isSet())
        {
            this.immediate = false;
        }
        else
        {
            timer.set(now).save();
            this.immediate = immediate;
        }
        nextFire = timer.getLong();
    }

    private int elapsedPeriods()
    {
        long now = SessionUtils.getServerTimeMillis();
        // A fire time in the future is pulled back to now, which yields zero periods.
        if (nextFire > now)
            nextFire = now;
        return (int)((now - nextFire) / period);
    }

    public boolean isDue()
    {
        long now = SessionUtils.getServerTimeMillis();
        return(immediate || now >= nextFire + period);
    }

    public void advance()
    {
        immediate = false;
        // With period 60000 and 150000 ms since nextFire, two periods are added, leaving 30000 ms
        // toward the next.
        nextFire += (long) elapsedPeriods() * period;
        if (timer != null)
            timer.set(nextFire);
    }
}
