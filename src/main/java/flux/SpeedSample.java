/*
 * Sample with final fields for validity, accuracy, a timestamp and either a position or a ready
 * speed. Each constructor fills one of the last two and leaves the other as null or 0.
 */
package flux;

import app.meltevan.GeoPosition;

/**
 * Represents a sample of GPS data used by SpeedFluxDetector
 */
public class SpeedSample
{
	private final boolean valid;
	private final boolean accurate;
	private final long timeMs;
	private final GeoPosition sampleData;
	private final float speed;

	public SpeedSample(boolean valid, boolean accurate, long timeMs, GeoPosition sampleData)
	{
		this.valid = valid;
		this.accurate = accurate;
		this.timeMs = timeMs;

		this.sampleData = sampleData;
		this.speed = 0;
	}

	public SpeedSample(boolean valid, boolean accurate, long timeMs, float speed)
	{
		this.valid = valid;
		this.accurate = accurate;
		this.timeMs = timeMs;

		this.sampleData = null;
		this.speed = speed;
	}

	private GeoPosition getSampleData()
	{
		return sampleData;
	}

	private long getTimeMs()
	{
		return timeMs;
	}

	/**
	 * Returns 0 unless both samples are accurate. Otherwise it gives distanceTo times 1000 over
	 * the time gap: 0.5 across a gap of 100 gives 5.0. Both samples need a GeoPosition. Equal
	 * timestamps divide by zero in float arithmetic, which gives infinity or NaN instead of an
	 * exception.
	 */
	float speedSince(SpeedSample compareValue)
	{
		if (!this.accurate || !compareValue.isAccurate())
		{
			return 0.0f;
		}

		float speedMps = (sampleData.distanceTo(compareValue.getSampleData()) * 1000.0f) / (this.timeMs - compareValue.getTimeMs());
		return speedMps;
	}

	float getSpeed()
	{
		return speed;
	}

	long timeSince(SpeedSample compareValue)
	{
		return this.timeMs - compareValue.getTimeMs();
	}

	boolean isAccurate()
	{
		return accurate;
	}

	boolean isValid()
	{
		return valid;
	}
}
