package flux;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.meltevan.GpsFix;
import java.util.Vector;
import sensor.SensorData;
import statemachine.StateEvent;

/**
 * Detects flux events from a number of sensed GPS speed samples.
 * The classification criteria is as follows
 * If <u>all</u> speed samples are unavailable then event = NO_GPS.
 * Else if valid but inaccurate samples outnumber the accurate samples event = DISTURBANCE
 * Else if more accurate samples are at or below the speed threshold than above it event = STATIONARY
 * else if more accurate samples are above the speed threshold event = MOVING,
 * otherwise event = DISTURBANCE.
 */
public class SpeedFluxDetector implements EventEngine
{
	/**
	 * Settings are read from this sensor at every classification, so changes to its effective
	 * settings apply to the next batch.
	 */
	private final FluxSensor context;
	/**
	 * Holds the SpeedSamples of one batch, from readNum 1 up to readLimit; it is emptied after
	 * classification, on flush, on reset and when a new batch starts early.
	 */
	private final Vector samples = new Vector();

	private AppLogger log;

	public SpeedFluxDetector(FluxSensor context)
	{
		this.log = new AppLogger(Subsystem.ALGORITHM);
		this.context = context;
	}

	/**
	 * Classifies the accumulated speed samples into one of 3 events (or reverts to disturbance):
	 * NO_GPS - if <strong>all</strong> speed samples are unavailable,
	 * DISTURBANCE - if valid but inaccurate samples outnumber the accurate ones,
	 * or else by counting the <strong>accurate</strong> speed samples:
	 * STATIONARY - if more of them are less than or equal to the limit,
	 * MOVING - if more of them are greater than the limit,
	 * DISTURBANCE - if both counts are equal.
	 *
	 * @return the determined event or reverts to disturbance detected
	 */
	private FluxEvent classifySamples()
	{
		// Only called after computeEvent has added at least one sample, so numOfSamples is never 0
		// here.
		int numOfSamples = samples.size();

		float limit = context.getEffectiveSettings().getSpeedThreshold();

		// Count samples by validity, accuracy and speed...
		int invalidNum = 0;
		int insufficientNum = 0;
		int movingNum = 0;
		int stationaryNum = 0;

		for (int i = 0; i < numOfSamples; ++i)
		{
			SpeedSample speedSample = (SpeedSample) samples.elementAt(i);

			// A null sample lands in no count, so one null among otherwise invalid samples stops
			// the NO_GPS result.
			if (speedSample == null)
			{
				log.warn(this, "GPS speed: Unable to determine event, sample[" + i + "] was null");
			}
			else if (speedSample.isValid())
			{
				if (speedSample.isAccurate())
				{
					if (speedSample.getSpeed() > limit)
					{
						movingNum++;
					}
					else
					{
						stationaryNum++;
					}
				}
				else
				{
					insufficientNum++;
				}
			}
			else
			{
				invalidNum++;
			}
		}

		// Checked first: a batch with no usable fix is NO_GPS however the other counts stand.
		if (invalidNum == numOfSamples)
		{
			return FluxEvent.NO_GPS;
		}
		else if (insufficientNum > (movingNum + stationaryNum))
		{
			return FluxEvent.DISTURBANCE;
		}
		else if (stationaryNum > movingNum)
		{
			return FluxEvent.STATIONARY;
		}
		else if (movingNum > stationaryNum)
		{
			return FluxEvent.MOVING;
		}
		else
		{
			// Also reached when no sample is valid and accurate but some are null, with all counts
			// 0.
			return FluxEvent.DISTURBANCE;
		}
	}

	@Override
	public void flush()
	{
		samples.removeAllElements();
	}

	@Override
	public void resetState(SensorData state)
	{
		samples.removeAllElements();
	}

	@Override
	public StateEvent computeEvent(SensorData sensorData, int readNum, int readLimit)
	{
		GpsFix fix = (GpsFix) sensorData;

		// A readNum of 1 with samples still held means the last batch never reached readLimit;
		// those samples are dropped so batches never mix.
		if ((readNum == 1) && (samples.size() != 0))
		{
			log.error(this, "GPS speed: unexpected start of sample: flushing incomplete previous sample");
			samples.removeAllElements();
		}

		float speed = 0.0f;

		if (fix.isAccepted())
		{
			// NaN becomes -1, which is at or below any limit of -1 or more, so it counts as
			// stationary. A fix that is not accepted keeps speed 0 but is stored as inaccurate.
			speed = Float.isNaN(fix.getSpeed()) ? -1 : fix.getSpeed();
		}

		boolean available = fix.isValid();
		if (available)
		{
			// A filtered fix is stored as unavailable and counted as invalid, even when it is
			// accepted.
			if (fix.isFiltered())
			{
				log.info(this, "GPS speed: SNR is low forcing GPS available to false");
				available = false;
			}
		}

		log.info(this, "GPS speed: "
		    + "readNum: " + readNum
		    + " available: " + available
		    + " accurate: " + fix.isAccepted()
		    + " speed: " + speed);
		samples.addElement(new SpeedSample(available, fix.isAccepted(), fix.getTime(), speed));

		// A null return means the batch is still open; an event is produced only on the read where
		// readNum equals readLimit.
		if (readNum != readLimit)
		{
			return null;
		}

		// All speed samples have been aggregated, now classify them into an event....
		FluxEvent event = classifySamples();

		// Cleared before returning so the next batch starts empty even if the caller never
		// flushes.
		samples.removeAllElements();

		log.info(this, "GPS speed: FLUX event: " + event.getLabel());
		return event;
	}
}
