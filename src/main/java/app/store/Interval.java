package app.store;

/**
 * The device's elapsed realtime clock, in milliseconds and in nanoseconds.
 */
public interface Interval
{
	long getElapsedRealtimeMillis();
	long getElapsedRealtimeNanos();
}
