package app.timer;

import acorn.core.LibraryLoader;

/**
 * The time source is looked up on every call, not cached.
 */
public abstract class Clock
{
    public static long getWallClock()
    {
        TimeSource timeSource = LibraryLoader.getLibrary().getTimeSource();
        return timeSource.wallMillis();
    }

    /**
     * Use this for intervals, since wall-clock time can jump.
     */
    public static long getMonotonicTime()
    {
        TimeSource timeSource = LibraryLoader.getLibrary().getTimeSource();
        return timeSource.monotonicMillis();
    }
}
