package app.store;

/**
 * A start and an end, both as long values.
 */
public interface Interval
{
	long getStart();
	long getEnd();
}
