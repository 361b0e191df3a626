/*
 * Static time sources: wall-clock milliseconds from the system, and elapsed-realtime milliseconds
 * read afresh from the loaded library's timing on each call.
 */
package app.timer;

import acorn.core.LibraryLoader;
import app.store.Interval;

public abstract class Clock
{
    public static long getWallClock()
    {
        return System.currentTimeMillis();
    }

    public static long getMonotonicTime()
    {
        Interval timeSource = LibraryLoader.getLibrary().getTiming();
        return timeSource.getElapsedRealtimeMillis();
    }
}
